package com.siemens.polarion.rt.parsers.java;

/**
 * Java traceability object types
 */
public enum RtJavaElementType
{
	/**
	 * One constant per kind of Java declaration; UNKNOWN is the only constant that names no
	 * declaration kind.
	 */
	METHOD, CONSTRUCTOR, FIELD, CLASS, INTERFACE, ENUM, STATIC_BLOCK, UNKNOWN
}
