package com.seldalor.sigbuster.objects;

/**
 * An anti-debug pattern, searched from the whole file. It holds a name and a pattern like a magic.
 */
public class AntiDebugHeader extends MagicHeader {
}
