/*
 * Adds the PE file header, optional header and data-directory fields to the inherited DOS fields,
 * each a shared static byte array that starts null. It also defines three constant machine type
 * values. Static fields are inherited by name, so PEHeader.DOS_SIGNATURE is the same field as
 * DOSHeader.DOS_SIGNATURE.
 */
package com.seldalor.sigbuster.headers;

/**
 * PE header structure fields.
 */
public class PEHeader extends DOSHeader {
	public static byte[] PE_SIGNATURE;
	public static byte[] IMAGE_FILE_MACHINE;
	public static byte[] NUMBER_OF_SECTIONS;
	public static byte[] TIMEDATESTAMP;
	public static byte[] POINTER_TO_SYMBOL_TABLE;
	public static byte[] NUMBER_OF_SYMBOLS;
	public static byte[] SIZE_OF_OPTIONAL_HEADER;
	public static byte[] CHARACTERISTICS;
	public static byte[] MAGIC;
	/**
	 * This VERSION is a PEHeader field, separate from the VERSION string in SigBuster.
	 */
	public static byte[] VERSION;
	public static byte[] SIZE_OF_CODE;
	public static byte[] SIZE_OF_INITIALIZED_DATA;
	public static byte[] SIZE_OF_UNINITIALIZED_DATA;
	public static byte[] ADDRESS_OF_ENTRY_POINT;
	public static byte[] BASE_OF_CODE;
	public static byte[] BASE_OF_DATA;
	public static byte[] IMAGE_BASE;
	public static byte[] SECTION_ALIGNMENT;
	public static byte[] FILE_ALIGNMENT;
	public static byte[] MAJOR_OS;
	public static byte[] MINOR_OS;
	public static byte[] SUBSYSTEM_VERSION;
	public static byte[] RESERVED1;
	public static byte[] SIZE_OF_IMAGE;
	public static byte[] SIZE_OF_HEADERS;
	public static byte[] DPE_CHECKSUM;
	public static byte[] SUBSYSTEM;
	public static byte[] DLL_CHARACTERISTICS;
	public static byte[] SIZE_OF_STACK_RESERVE;
	public static byte[] SIZE_OF_STACK_COMMIT;
	public static byte[] SIZE_OF_HEAP_RESERVE;
	public static byte[] SIZE_OF_HEAP_COMMIT;
	public static byte[] LOADER_FLAGS;
	public static byte[] SIZE_OF_DATA_DIRECTORY;
	/**
	 * From here the data-directory fields pair a base with a size, APP_BASE_OF_X with APP_X_SIZE;
	 * the export entry alone is held in a single array.
	 */
	public static byte[] EXPORT_DIRECTORY_POINTERS;
	public static byte[] APP_BASE_OF_IMPORT;
	public static byte[] APP_IMPORT_SIZE;
	public static byte[] APP_BASE_OF_RSRC;
	public static byte[] APP_RSRC_SIZE;
	public static byte[] APP_BASE_OF_EXCEPTION;
	public static byte[] APP_EXCEPTION_SIZE;
	public static byte[] APP_BASE_OF_SECURITY;
	public static byte[] APP_SECURITY_SIZE;
	public static byte[] APP_BASE_OF_RELOC;
	public static byte[] APP_RELOC_SIZE;
	public static byte[] APP_BASE_OF_DEBUG;
	public static byte[] APP_DEBUG_SIZE;
	public static byte[] APP_BASE_OF_COPYRIGHT;
	public static byte[] APP_COPYRIGHT_SIZE;
	public static byte[] APP_BASE_OF_GP;
	public static byte[] APP_GP_SIZE;
	public static byte[] APP_BASE_OF_TLS;
	public static byte[] APP_TLS_SIZE;
	public static byte[] APP_BASE_OF_LOAD_CONFIG;
	public static byte[] APP_LOAD_CONFIG_SIZE;
	public static byte[] APP_BASE_OF_SECIMP;
	public static byte[] APP_SECIMP_SIZE;
	public static byte[] RESERVED2;
	// machine type values
	public static final byte[] i386 = { 0x01, 0x4c };
	/**
	 * Compare these with bytes read from a file by content, for example with Arrays.equals,
	 * because == tests array identity and is false for any freshly read array.
	 */
	public static final byte[] i486 = { 0x01, 0x4d };
	public static final byte[] i586 = { 0x01, 0x4e };

}
