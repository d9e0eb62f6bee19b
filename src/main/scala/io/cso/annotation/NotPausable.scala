package io.cso.annotation

/**
 * Marks a method that must not be pausable: `@throws[NotPausable]`. Never thrown.
 */
class NotPausable extends Exception
