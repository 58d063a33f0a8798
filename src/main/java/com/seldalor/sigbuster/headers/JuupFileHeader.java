/*
 * Parses a PE executable held in a byte array. It checks the "MZ" DOS signature, follows the
 * pointer at offset 60 to the PE signature, and reads the file header, the optional header and the
 * section table at fixed offsets from there. Each multi-byte field is cut out with
 * HelpTools.extractBytes and then reversed, so the stored arrays hold the most significant byte
 * first and print as ordinary hex numbers. Most header fields are read only when
 * Settings.printHeaders is set, while the section count, the entry point and the section table are
 * read on every parse. The constructor fills static state, which toString then renders together
 * with the parsed Section list, so toString reflects whichever file was parsed last.
 */
package com.seldalor.sigbuster.headers;

import com.seldalor.sigbuster.HelpTools;
import com.seldalor.sigbuster.Section;
import com.seldalor.sigbuster.Settings;
import com.seldalor.sigbuster.exceptions.InvalidPEFileException;

import java.util.ArrayList;

/**
 * Every field declared here is static. Constructing another instance therefore overwrites the
 * parsed state, including the public sections list, for all existing instances and for every
 * caller that reads it.
 */
public class JuupFileHeader extends PEHeader {

	/**
	 * One report buffer shared by all instances. toString empties it before building and returns a
	 * String made from its contents.
	 */
	private static StringBuffer toString = new StringBuffer();
	/**
	 * Assigned only when Settings.printHeaders is true. Otherwise it keeps its previous value,
	 * which is null if no earlier parse set it.
	 */
	private static String MACHINETYPE;
	/**
	 * Absolute file offset of the PE signature, taken from the pointer at offset 60. Every read
	 * that follows the DOS header is made relative to this offset.
	 */
	private static int PE_HEADER_OFFSET;
	/**
	 * Absolute offset of the first section-table entry, computed from the optional header size
	 * found in the file.
	 */
	private static int SECTION_TABLE_OFFSET;
	/**
	 * Cursor that starts at SECTION_TABLE_OFFSET and moves forward one 40-byte entry per loop
	 * pass.
	 */
	private static volatile int sectionHeaderOffset;
	
	/**
	 * Each constructor call replaces this with a new list, and it is null until the first call. It
	 * holds Section objects in table order. Because it is a raw ArrayList, readers must cast each
	 * element.
	 */
	public static ArrayList sections = null;
	/**
	 * Bytes of the most recently parsed file. Every extractBytes call in the constructor indexes
	 * into this array.
	 */
	private static byte[] file;
	
	/**
	 * Throws InvalidPEFileException when either signature check fails. By that point sections and
	 * file already point at the new input, so the earlier parse is lost even though this one was
	 * rejected.
	 */
	public JuupFileHeader(byte[] filebytes) throws InvalidPEFileException {
		sections = new ArrayList();
		file = filebytes;
		// The first two bytes of a valid file are 'M','Z'. Reversal stores them as 'Z','M', and
		// toString later prints them in that order.
		DOS_SIGNATURE = HelpTools.reverseBytes(HelpTools.extractBytes(0,2,file));

		String realMZ = "MZ";

		// Both sides are reversed, so the check amounts to requiring that the file's first two
		// bytes are 'M','Z' in file order.
		if(!HelpTools.compareArrays(HelpTools.reverseBytes(realMZ.getBytes()),DOS_SIGNATURE)) throw new InvalidPEFileException();
			//Dos Header

		if(Settings.printHeaders) {
			// When printHeaders is false, this constructor does not assign any of these DOS
			// fields, and toString prints whatever they held before. Each field is two
			// little-endian bytes at consecutive even offsets.
			LAST_PAGE_SIZE = HelpTools.reverseBytes(HelpTools.extractBytes(2,2,file));
			TOTAL_PAGES_IN_FILE = HelpTools.reverseBytes(HelpTools.extractBytes(4,2,file));
			RELOCATION_ITEMS = HelpTools.reverseBytes(HelpTools.extractBytes(6,2,file));
			DOS_HEADER_SIZE = HelpTools.reverseBytes(HelpTools.extractBytes(8,2,file));
			MINIMUM_EXTRA_PARAGRAPHS = HelpTools.reverseBytes(HelpTools.extractBytes(10,2,file));
			MAXIMUM_EXTRA_PARAGRAPHS = HelpTools.reverseBytes(HelpTools.extractBytes(12,2,file));
			INITIAL_STACK_SEGMENT = HelpTools.reverseBytes(HelpTools.extractBytes(14,2,file));
			INITIAL_STACK_POINTER = HelpTools.reverseBytes(HelpTools.extractBytes(16,2,file));
			CHECKSUM_FOR_HEADER = HelpTools.reverseBytes(HelpTools.extractBytes(18,2,file));
			INITIAL_INSTRUCTION_POINTER = HelpTools.reverseBytes(HelpTools.extractBytes(20,2,file));
			INITIAL_CODE_SEGMENT = HelpTools.reverseBytes(HelpTools.extractBytes(22,2,file));
			RELOCATION_TABLE_OFFSET = HelpTools.reverseBytes(HelpTools.extractBytes(24,2,file));
			OVERLAY_NUMBER = HelpTools.reverseBytes(HelpTools.extractBytes(26,2,file));
			// The 32 bytes starting at 28 run up to offset 59, so together with the earlier fields
			// they cover the whole span before the PE pointer at 60. They are printed as one hex
			// run labelled Reserved.
			BETOVS_CHECKSUM = HelpTools.reverseBytes(HelpTools.extractBytes(28,32,file));
		}
			//PE Header

		PE_HEADER_POINTER = HelpTools.reverseBytes(HelpTools.extractBytes(60,4,file));
		// The four reversed pointer bytes are read as an unsigned value and pass through a decimal
		// string into an int. A pointer above Integer.MAX_VALUE makes parseInt throw
		// NumberFormatException rather than InvalidPEFileException.
		PE_HEADER_OFFSET = Integer.parseInt(Long.toString(HelpTools.unsignedIntToLong(PE_HEADER_POINTER)));
		// If the pointer is 128, the signature is read from bytes 128 through 131, and all later
		// offsets are counted from 128.
		PE_SIGNATURE = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET,4,file));
		// A valid signature is 'P','E' followed by two zero bytes. After reversal these render as
		// "00004550", and any other four bytes reject the file.
		if(!HelpTools.byteToHex(PE_SIGNATURE).equals("00004550")) throw new InvalidPEFileException();

		if(Settings.printHeaders) {
			// MACHINETYPE names these three codes, and any other machine is shown as unknown.
			IMAGE_FILE_MACHINE = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 4,2,file));
			// The inherited i386, i486 and i586 constants are compared as byte arrays against the
			// reversed two-byte machine field.
			if(HelpTools.compareArrays(IMAGE_FILE_MACHINE,i386)){
				MACHINETYPE = "(Intel386)";
			}
			else if(HelpTools.compareArrays(IMAGE_FILE_MACHINE,i486)){
				MACHINETYPE = "(Intel486)";
			}
			else if(HelpTools.compareArrays(IMAGE_FILE_MACHINE,i586)){
				MACHINETYPE = "(Intel Pentium)";
			}
			else {
				MACHINETYPE = "(Unknown)";
			}
		}

		// Read whether or not printHeaders is set, because the section loop below needs the count.
		NUMBER_OF_SECTIONS = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 6,2,file));

		if(Settings.printHeaders) {
			// The file header begins 4 bytes past the signature. These reads cover it from the
			// timestamp through the characteristics field at +22.
			TIMEDATESTAMP = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 8, 4, file));
			POINTER_TO_SYMBOL_TABLE = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 12, 4, file));
			NUMBER_OF_SYMBOLS = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 16, 4, file));
			SIZE_OF_OPTIONAL_HEADER = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 20, 2, file));
			CHARACTERISTICS = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 22, 2, file));
			// The optional header starts at +24, right after the 20-byte file header, and MAGIC is
			// its first field.
			MAGIC = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 24, 2, file));
			VERSION = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 26, 2, file));
			SIZE_OF_CODE = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 28, 4, file));
			SIZE_OF_INITIALIZED_DATA = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 32, 4, file));
			SIZE_OF_UNINITIALIZED_DATA = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 36, 4, file));
		}

		// Read on every parse, unlike the optional-header fields around it.
		ADDRESS_OF_ENTRY_POINT = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 40,4,file));

		if(Settings.printHeaders) {
			// The rest of the optional header, including the data directory, is read only for
			// printing.
			BASE_OF_CODE = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 44, 4, file));
			BASE_OF_DATA = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 48, 4, file));
			IMAGE_BASE = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 52, 4, file));
			SECTION_ALIGNMENT = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 56, 4, file));
			FILE_ALIGNMENT = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 60, 4, file));
			MAJOR_OS = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 64, 4, file));
			MINOR_OS = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 68, 4, file));
			SUBSYSTEM_VERSION = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 72, 4, file));
			RESERVED1 = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 76, 4, file));
			SIZE_OF_IMAGE = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 80, 4, file));
			SIZE_OF_HEADERS = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 84, 4, file));
			DPE_CHECKSUM = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 88, 4, file));
			SUBSYSTEM = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 92, 2, file));
			DLL_CHARACTERISTICS = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 94, 2, file));
			SIZE_OF_STACK_RESERVE = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 96, 4, file));
			SIZE_OF_STACK_COMMIT = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 100, 4, file));
			SIZE_OF_HEAP_RESERVE = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 104, 4, file));
			SIZE_OF_HEAP_COMMIT = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 108, 4, file));
			LOADER_FLAGS = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 112, 4, file));
			SIZE_OF_DATA_DIRECTORY = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 116, 4, file));
			// Eight bytes at +120 hold the export directory's RVA and size together and are
			// printed as one value.
			EXPORT_DIRECTORY_POINTERS = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 120, 8, file));
			// From here on, each directory is a 4-byte RVA followed by a 4-byte size, so each pair
			// sits 8 bytes after the previous one.
			APP_BASE_OF_IMPORT = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 128, 4, file));
			APP_IMPORT_SIZE = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 132, 4, file));
			APP_BASE_OF_RSRC = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 136, 4, file));
			APP_RSRC_SIZE = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 140, 4, file));
			APP_BASE_OF_EXCEPTION = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 144, 4, file));
			APP_EXCEPTION_SIZE = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 148, 4, file));
			APP_BASE_OF_SECURITY = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 152, 4, file));
			APP_SECURITY_SIZE = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 156, 4, file));
			APP_BASE_OF_RELOC = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 160, 4, file));
			APP_RELOC_SIZE = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 164, 4, file));
			APP_BASE_OF_DEBUG = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 168, 4, file));
			APP_DEBUG_SIZE = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 172, 4, file));
			APP_BASE_OF_COPYRIGHT = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 176, 4, file));
			APP_COPYRIGHT_SIZE = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 180, 4, file));
			APP_BASE_OF_GP = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 184, 4, file));
			APP_GP_SIZE = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 188, 4, file));
			APP_BASE_OF_TLS = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 192, 4, file));
			APP_TLS_SIZE = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 196, 4, file));
			APP_BASE_OF_LOAD_CONFIG = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 200, 4, file));
			APP_LOAD_CONFIG_SIZE = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 204, 4, file));
			APP_BASE_OF_SECIMP = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 208, 4, file));
			APP_SECIMP_SIZE = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 212, 4, file));
			// Twenty-eight bytes at +216 are kept as a single reserved block for printing.
			RESERVED2 = HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 216, 28, file));
		}
			//section table, 40 bytes per entry

		// The table follows the optional header, whose size is read from the file header: 224 bytes
		// in a PE32 file, 240 in a PE32+ file.
		SECTION_TABLE_OFFSET = PE_HEADER_OFFSET + 24 + Integer.parseInt(HelpTools.byteToHex(HelpTools.reverseBytes(HelpTools.extractBytes(PE_HEADER_OFFSET + 20, 2, file))), 16);
		// The cursor starts at the first entry. Entry i is read from SECTION_TABLE_OFFSET + 40 *
		// i.
		sectionHeaderOffset = SECTION_TABLE_OFFSET;

		// NUMBER_OF_SECTIONS is already reversed, so bytes 03 00 in the file become "0003" and
		// parse as 3. A count of zero skips the loop and leaves sections empty.
		int num = Integer.parseInt(HelpTools.byteToHex(NUMBER_OF_SECTIONS),16);
		
		sections.clear();
		
		for(int i=0; i < num; i++) {

			// Each entry becomes a fresh Section, filled field by field from fixed offsets inside
			// the 40-byte entry.
			Section sec = new Section();
			// The 8-byte name is text, so unlike the numeric fields it is stored in file order
			// without reversal.
			sec.setSectionName(HelpTools.extractBytes(sectionHeaderOffset, 8, file));
			// Virtual size, virtual address, raw size and the three pointers are 4-byte fields at
			// +8 through +28 within the entry.
			sec.setVirtualSize(HelpTools.reverseBytes(HelpTools.extractBytes(sectionHeaderOffset+8, 4, file)));
			sec.setVirtualAddress(HelpTools.reverseBytes(HelpTools.extractBytes(sectionHeaderOffset+12, 4, file)));
			sec.setSizeOfRawData(HelpTools.reverseBytes(HelpTools.extractBytes(sectionHeaderOffset+16, 4, file)));
			sec.setPointerToRawData(HelpTools.reverseBytes(HelpTools.extractBytes(sectionHeaderOffset+20, 4, file)));
			sec.setPointerToRelocations(HelpTools.reverseBytes(HelpTools.extractBytes(sectionHeaderOffset+24, 4, file)));
			sec.setPointerToLineNumbers(HelpTools.reverseBytes(HelpTools.extractBytes(sectionHeaderOffset+28, 4, file)));
			// The relocation and line-number counts are 2-byte fields at +32 and +34, followed by
			// 4 bytes of characteristics at +36.
			sec.setNumberOfRelocations(HelpTools.reverseBytes(HelpTools.extractBytes(sectionHeaderOffset+32, 2, file)));
			sec.setNumberOfLineNumbers(HelpTools.reverseBytes(HelpTools.extractBytes(sectionHeaderOffset+34, 2, file)));
			sec.setCharacteristics(HelpTools.reverseBytes(HelpTools.extractBytes(sectionHeaderOffset+36, 4, file)));
			// List order matches table order, and toString prints the sections in this same order.
			sections.add(sec);

			// With the table at 0x178, the third entry (i = 2) is read from 0x178 + 80 = 0x1C8.
			sectionHeaderOffset += 40;

		}

		
		
	}

	/**
	 * Builds a fixed-width text report from the static fields and the sections list, using CRLF
	 * line endings. Because those fields are shared, it describes the most recently parsed file
	 * whichever instance it is called on.
	 */
	public String toString() {
		// Resetting the length discards the previous report, because the buffer is static and
		// reused on every call.
		toString.setLength(0);
		toString.append("                       [ DOS HEADER ]\r\n\r\n");
		// Each value prints most significant byte first because the constructor reversed it. For
		// example, a header size stored as 04 00 prints as "0004".
		toString.append("                  Signature:    "+HelpTools.byteToHex(DOS_SIGNATURE)+"\r\n");
		toString.append("             Last Page Size:    "+HelpTools.byteToHex(LAST_PAGE_SIZE)+"\r\n");
		toString.append("        Total Pages in File:    "+HelpTools.byteToHex(TOTAL_PAGES_IN_FILE)+"\r\n");
		toString.append("           Relocation Items:    "+HelpTools.byteToHex(RELOCATION_ITEMS)+"\r\n");
		toString.append("       Paragraphs in Header:    "+HelpTools.byteToHex(DOS_HEADER_SIZE)+"\r\n");
		toString.append("   Minimum Extra Paragraphs:    "+HelpTools.byteToHex(MINIMUM_EXTRA_PARAGRAPHS)+"\r\n");
		toString.append("   Maximum Extra Paragraphs:    "+HelpTools.byteToHex(MAXIMUM_EXTRA_PARAGRAPHS)+"\r\n");
		toString.append("      Initial Stack Segment:    "+HelpTools.byteToHex(INITIAL_STACK_SEGMENT)+"\r\n");
		toString.append("      Initial Stack Pointer:    "+HelpTools.byteToHex(INITIAL_STACK_POINTER)+"\r\n");
		toString.append("      Complemented Checksum:    "+HelpTools.byteToHex(CHECKSUM_FOR_HEADER)+"\r\n");
		toString.append("Initial Instruction Pointer:    "+HelpTools.byteToHex(INITIAL_INSTRUCTION_POINTER)+"\r\n");
		toString.append("       Initial Code Segment:    "+HelpTools.byteToHex(INITIAL_CODE_SEGMENT)+"\r\n");
		toString.append("    Relocation Table Offset:    "+HelpTools.byteToHex(RELOCATION_TABLE_OFFSET)+"\r\n");
		toString.append("             Overlay Number:    "+HelpTools.byteToHex(OVERLAY_NUMBER)+"\r\n");
		toString.append("                   Reserved:    "+HelpTools.byteToHex(BETOVS_CHECKSUM)+"\r\n");
		toString.append("        Offset to PE Header:    "+HelpTools.byteToHex(PE_HEADER_POINTER)+"\r\n");
		toString.append("\r\n");
		toString.append("                       [ PE HEADER ]\r\n");
		toString.append("               PE Signature:    "+HelpTools.byteToHex(PE_SIGNATURE)+"\r\n");
		// The hex machine code is followed by the label chosen in the constructor, which is null
		// unless printHeaders was set during some parse.
		toString.append("                    Machine:    "+HelpTools.byteToHex(IMAGE_FILE_MACHINE)+" "+MACHINETYPE+"\r\n");
		toString.append("         Number of Sections:    "+HelpTools.byteToHex(NUMBER_OF_SECTIONS)+"\r\n");
		toString.append("              TimeDateStamp:    "+HelpTools.byteToHex(TIMEDATESTAMP)+"\r\n");
		toString.append("            Symbols Pointer:    "+HelpTools.byteToHex(POINTER_TO_SYMBOL_TABLE)+"\r\n");
		toString.append("          Number of Symbols:    "+HelpTools.byteToHex(NUMBER_OF_SYMBOLS)+"\r\n");
		toString.append("    Size of Optional Header:    "+HelpTools.byteToHex(SIZE_OF_OPTIONAL_HEADER)+"\r\n");
		toString.append("            Characteristics:    "+HelpTools.byteToHex(CHARACTERISTICS)+"\r\n");
		toString.append("                    IMAGE OPTIONAL HEADER\r\n");
		toString.append("                      Magic:    "+HelpTools.byteToHex(MAGIC)+"\r\n");
		toString.append("             Linker Version:    "+HelpTools.byteToHex(VERSION)+"\r\n");
		toString.append("               Size of Code:    "+HelpTools.byteToHex(SIZE_OF_CODE)+"\r\n");
		toString.append("   Size of Initialized Data:    "+HelpTools.byteToHex(SIZE_OF_INITIALIZED_DATA)+"\r\n");
		toString.append(" Size of UnInitialized Data:    "+HelpTools.byteToHex(SIZE_OF_UNINITIALIZED_DATA)+"\r\n");
		toString.append("     Address of Entry Point:    "+HelpTools.byteToHex(ADDRESS_OF_ENTRY_POINT)+"\r\n");
		toString.append("               Base of Code:    "+HelpTools.byteToHex(BASE_OF_CODE)+"\r\n");
		toString.append("               Base of Data:    "+HelpTools.byteToHex(BASE_OF_DATA)+"\r\n");
		toString.append("                 Image Base:    "+HelpTools.byteToHex(IMAGE_BASE)+"\r\n");
		toString.append("          Section Alignment:    "+HelpTools.byteToHex(SECTION_ALIGNMENT)+"\r\n");
		toString.append("             File Alignment:    "+HelpTools.byteToHex(FILE_ALIGNMENT)+"\r\n");
		toString.append("           Major OS Version:    "+HelpTools.byteToHex(MAJOR_OS)+"\r\n");
		toString.append("           Minor OS Version:    "+HelpTools.byteToHex(MINOR_OS)+"\r\n");
		toString.append("          Subsystem Version:    "+HelpTools.byteToHex(SUBSYSTEM_VERSION)+"\r\n");
		toString.append("                  Reserved1:    "+HelpTools.byteToHex(RESERVED1)+"\r\n");
		toString.append("              Size of Image:    "+HelpTools.byteToHex(SIZE_OF_IMAGE)+"\r\n");
		toString.append("            Size of Headers:    "+HelpTools.byteToHex(SIZE_OF_HEADERS)+"\r\n");
		toString.append("                   Checksum:    "+HelpTools.byteToHex(DPE_CHECKSUM)+"\r\n");
		toString.append("                  Subsystem:    "+HelpTools.byteToHex(SUBSYSTEM)+"\r\n");
		toString.append("        DLL Characterictics:    "+HelpTools.byteToHex(DLL_CHARACTERISTICS)+"\r\n");
		toString.append("      Size of Stack Reserve:    "+HelpTools.byteToHex(SIZE_OF_STACK_RESERVE)+"\r\n");
		toString.append("       Size of Stack Commit:    "+HelpTools.byteToHex(SIZE_OF_STACK_COMMIT)+"\r\n");
		toString.append("       Size of Heap Reserve:    "+HelpTools.byteToHex(SIZE_OF_HEAP_RESERVE)+"\r\n");
		toString.append("        Size of Heap Commit:    "+HelpTools.byteToHex(SIZE_OF_HEAP_COMMIT)+"\r\n");
		toString.append("               Loader Flags:    "+HelpTools.byteToHex(LOADER_FLAGS)+"\r\n");
		toString.append("     Size of Data Directory:    "+HelpTools.byteToHex(SIZE_OF_DATA_DIRECTORY)+"\r\n");
		toString.append("  Export Directory Pointers:    "+HelpTools.byteToHex(EXPORT_DIRECTORY_POINTERS)+"\r\n");
		toString.append("       Import Directory RVA:    "+HelpTools.byteToHex(APP_BASE_OF_IMPORT)+"\r\n");
		toString.append("      Import Directory Size:    "+HelpTools.byteToHex(APP_IMPORT_SIZE)+"\r\n");
		toString.append("     Resource Directory RVA:    "+HelpTools.byteToHex(APP_BASE_OF_RSRC)+"\r\n");
		toString.append("    Resource Directory Size:    "+HelpTools.byteToHex(APP_RSRC_SIZE)+"\r\n");
		toString.append("    Exception Directory RVA:    "+HelpTools.byteToHex(APP_BASE_OF_EXCEPTION)+"\r\n");
		toString.append("   Exception Directory Size:    "+HelpTools.byteToHex(APP_EXCEPTION_SIZE)+"\r\n");
		toString.append("     Security Directory RVA:    "+HelpTools.byteToHex(APP_BASE_OF_SECURITY)+"\r\n");
		toString.append("    Security Directory Size:    "+HelpTools.byteToHex(APP_SECURITY_SIZE)+"\r\n");
		toString.append("   Relocation Directory RVA:    "+HelpTools.byteToHex(APP_BASE_OF_RELOC)+"\r\n");
		toString.append("  Relocation Directory Size:    "+HelpTools.byteToHex(APP_RELOC_SIZE)+"\r\n");
		toString.append("        Debug Directory RVA:    "+HelpTools.byteToHex(APP_BASE_OF_DEBUG)+"\r\n");
		toString.append("       Debug Directory Size:    "+HelpTools.byteToHex(APP_DEBUG_SIZE)+"\r\n");
		toString.append("  Description Directory RVA:    "+HelpTools.byteToHex(APP_BASE_OF_COPYRIGHT)+"\r\n");
		toString.append(" Description Directory Size:    "+HelpTools.byteToHex(APP_COPYRIGHT_SIZE)+"\r\n");
		toString.append("     Machine Value (GP) RVA:    "+HelpTools.byteToHex(APP_BASE_OF_GP)+"\r\n");
		toString.append("    Machine Value (GP) Size:    "+HelpTools.byteToHex(APP_GP_SIZE)+"\r\n");
		toString.append("   Thread Local Storage RVA:    "+HelpTools.byteToHex(APP_BASE_OF_TLS)+"\r\n");
		toString.append("  Thread Local Storage Size:    "+HelpTools.byteToHex(APP_TLS_SIZE)+"\r\n");
		toString.append("     Load Configuration RVA:    "+HelpTools.byteToHex(APP_BASE_OF_LOAD_CONFIG)+"\r\n");
		toString.append("    Load Configuration Size:    "+HelpTools.byteToHex(APP_LOAD_CONFIG_SIZE)+"\r\n");
		toString.append("             Second IAT RVA:    "+HelpTools.byteToHex(APP_BASE_OF_SECIMP)+"\r\n");
		toString.append("            Second IAT Size:    "+HelpTools.byteToHex(APP_SECIMP_SIZE)+"\r\n");
		toString.append("                  Reserved2:    "+HelpTools.byteToHex(RESERVED2)+"\r\n\r\n");
		// Section entries follow with no separator of their own, so their layout depends on
		// Section.toString.
		toString.append("                          SECTIONS\r\n\r\n");

		for(int i = 0; i < sections.size(); i++) {
			// The cast is required because sections is a raw ArrayList, and a non-Section element
			// would throw ClassCastException here.
			Section s = (Section)sections.get(i);
			toString.append(s.toString());
		}

		// Returns a snapshot copy of the text, so the next call's reset of the shared buffer does
		// not change a string already handed out.
		return toString.toString();
	}

}
