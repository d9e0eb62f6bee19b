/*
 * A case-class exception whose only payload is the message string handed to Exception.
 */
package io.cso.compiler.analysis

case class IncompatibleTypesException(message: String) extends Exception(message)
