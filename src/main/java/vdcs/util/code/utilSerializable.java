/*
 * Declares a package-private interface with serialize returning bytes and unserialize taking
 * bytes.
 */
package vdcs.util.code;

interface utilSerializable{
	byte[] serialize();
	void unserialize(byte[] bytes);
}
