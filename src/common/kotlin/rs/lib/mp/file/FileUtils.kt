/*
 * Declares a file helper object whose body each platform target supplies.
 */
package rs.lib.mp.file

expect object FileUtils
