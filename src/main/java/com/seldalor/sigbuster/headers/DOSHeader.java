/*
 * Shared slots for the DOS header fields, each a static byte array that is null until assigned;
 * being static, they hold at most one header's values at a time for the whole program.
 */
package com.seldalor.sigbuster.headers;

/**
 * DOS header structure fields.
 */
public class DOSHeader {

	public static byte[] DOS_SIGNATURE;
	public static byte[] LAST_PAGE_SIZE;
	public static byte[] TOTAL_PAGES_IN_FILE;
	public static byte[] RELOCATION_ITEMS;
	public static byte[] DOS_HEADER_SIZE;
	public static byte[] MINIMUM_EXTRA_PARAGRAPHS;
	public static byte[] MAXIMUM_EXTRA_PARAGRAPHS;
	public static byte[] INITIAL_STACK_SEGMENT;
	public static byte[] INITIAL_STACK_POINTER;
	public static byte[] CHECKSUM_FOR_HEADER;
	public static byte[] INITIAL_INSTRUCTION_POINTER;
	public static byte[] INITIAL_CODE_SEGMENT;
	public static byte[] RELOCATION_TABLE_OFFSET;
	public static byte[] OVERLAY_NUMBER;
	public static byte[] BETOVS_CHECKSUM;
	public static byte[] PE_HEADER_POINTER;

}
