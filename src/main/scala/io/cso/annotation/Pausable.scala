package io.cso.annotation

/**
 * Marks a pausable method: `@throws[Pausable]`. Never thrown.
 */
class Pausable extends Exception
