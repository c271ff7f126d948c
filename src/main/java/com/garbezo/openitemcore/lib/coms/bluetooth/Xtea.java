package com.garbezo.openitemcore.lib.coms.bluetooth;

/**
 * XTEA Implementation.
 * The Implementation can maximum encrypt 8 Bytes per call.
 * <p>
 * Example usage:
 * <p>
 * Xtea xtea = new Xtea();
 * <p>
 * xtea.setKey(KEY);
 * <p>
 * xtea.setCycles(32);
 * <p>
 * byte[] clear = {0x04, 0x05, (byte)0x7A};
 * byte[] edited = new byte[clear.length+(xtea.getBlockSize()-(clear.length%xtea.getBlockSize()))];
 * System.arraycopy(clear, 0, edited, 0, clear.length);
 * edited = xtea.encrypt(edited);
 */
public class Xtea {

    // XTEA KEY 128 Bit
    long[] key;

    // XTEA - DELTA
    String DELTA;

    // XTEA - CYCLES
    int cycles;

    // default start - constructor
    public Xtea() {
        key = new long[4];
        DELTA = "9E3779B9";
        cycles = 32;
    }

    // new instance with given XTEA-Key (128 Bit)
    public Xtea(String key) {
        this();
        setKey(key);
    }

    // new instance with given XTEA-Key (128 Bit) and cycles
    public Xtea(String key, int cycles) {
        this();
        setKey(key);
        setCycles(cycles);

    }

    // new instance with given XTEA-Key (128 Bit)
    public Xtea(byte[] key) {
        this();
        setKey(key);
    }

    // new instance with given XTEA-Key (128 Bit) and cycles
    public Xtea(byte[] key, int cycles) {
        this();
        setKey(key);
        setCycles(cycles);
    }

    // set new XTEA-Key (128 Bit)
    public void setKey(String key) {
        // Expects 32 hex digits, read as four big-endian 8-digit words; a shorter string or a
        // non-hex digit throws.
        this.key[0] = Long.parseLong(key.substring(0, 8), 16);
        this.key[1] = Long.parseLong(key.substring(8, 16), 16);
        this.key[2] = Long.parseLong(key.substring(16, 24), 16);
        this.key[3] = Long.parseLong(key.substring(24), 16);
    }

    // set new XTEA-Key (128 Bit)
    public void setKey(byte[] key) {
        // Reads the first 16 bytes as little-endian words, unlike the hex form: "00112233" gives
        // 0x00112233, but bytes {00,11,22,33} give 0x33221100.
        this.key[0] = (key[0] & 0xFF) | ((key[1] & 0xFF) << 8) | ((key[2] & 0xFF) << 16) | ((key[3] & 0xFF) << 24);
        this.key[1] = (key[4] & 0xFF) | ((key[5] & 0xFF) << 8) | ((key[6] & 0xFF) << 16) | ((key[7] & 0xFF) << 24);
        this.key[2] = (key[8] & 0xFF) | ((key[9] & 0xFF) << 8) | ((key[10] & 0xFF) << 16) | ((key[11] & 0xFF) << 24);
        this.key[3] = (key[12] & 0xFF) | ((key[13] & 0xFF) << 8) | ((key[14] & 0xFF) << 16) | ((key[15] & 0xFF) << 24);
    }

    // set new Cycle Count
    public void setCycles(int cycles) {
        // Not checked: zero or negative cycles run no rounds, and decrypt must use the same count
        // as encrypt.
        this.cycles = cycles;
    }

    // returns key size in byte
    public int getKeySize() {
        return 16;
    }

    // returns block size in byte
    public int getBlockSize() {
        return 8;
    }

    // encrypt one block given as 16 hex digits, returns upper-case hex
    public String encrypt(String data) {
        // Reads words big-endian and masks each step to 32 bits, so the result differs from
        // encrypt(byte[]) on the same bytes, and decrypt(byte[]) does not invert it.
        long sum = 0;
        long v0, v1;
        long delta = Long.parseLong(DELTA, 16) & 0xFFFFFFFFL;
        v0 = ((Long.parseLong(data.substring(0, 2), 16)) << 24) + ((Long.parseLong(data.substring(2, 4), 16)) << 16) + ((Long.parseLong(data.substring(4, 6), 16)) << 8) + (Long.parseLong(data.substring(6, 8), 16));
        v1 = ((Long.parseLong(data.substring(8, 10), 16)) << 24) + ((Long.parseLong(data.substring(10, 12), 16)) << 16) + ((Long.parseLong(data.substring(12, 14), 16)) << 8) + (Long.parseLong(data.substring(14, 16), 16));
        for (int i = 0; i < this.cycles; i++) {
            // + binds tighter than ^, so this is (mix(v1) + v1) XOR (sum + key word); sum is never
            // masked, but only its low bits pick the key word.
            v0 = (v0 + ((((v1 << 4) & 0xFFFFFFFFL) ^ (v1 >>> 5)) + v1 ^ (sum + key[(int) (sum & 3L)]))) & 0xFFFFFFFFL;
            sum = sum + delta;
            v1 = (v1 + ((((v0 << 4) & 0xFFFFFFFFL) ^ (v0 >>> 5)) + v0 ^ (sum + key[(int) ((sum >>> 11) & 3L)]))) & 0xFFFFFFFFL;
        }
        return String.format("%08X%08X", v0, v1);
    }

    // encrypt
    public byte[] encrypt(byte[] data) {

        long sum = 0;
        int v0, v1;
        long delta = Long.parseLong(DELTA, 16);
        // Only data[0..7] are read and overwritten in place; a shorter array throws and later
        // bytes are left untouched.
        v0 = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8) | ((data[2] & 0xFF) << 16) | ((data[3] & 0xFF) << 24);
        v1 = (data[4] & 0xFF) | ((data[5] & 0xFF) << 8) | ((data[6] & 0xFF) << 16) | ((data[7] & 0xFF) << 24);
        for (int i = 0; i < this.cycles; i++) {
            // int arithmetic wraps mod 2^32 and += narrows the long term, giving XTEA's unsigned
            // 32-bit rounds.
            v0 += (sum + key[(int) (sum & 3)]) ^ ((v1 << 4 ^ v1 >>> 5) + v1);
            sum += delta;
            v1 += (sum + key[((int) (sum >>> 11 & 3))]) ^ ((v0 << 4 ^ v0 >>> 5) + v0);
        }

        data[0] = (byte) (v0 & 0x000000FF);
        data[1] = (byte) ((v0 >>> 8) & 0x000000FF);
        data[2] = (byte) ((v0 >>> 16) & 0x000000FF);
        data[3] = (byte) ((v0 >>> 24) & 0x000000FF);

        data[4] = (byte) (v1 & 0x000000FF);
        data[5] = (byte) ((v1 >>> 8) & 0x000000FF);
        data[6] = (byte) ((v1 >>> 16) & 0x000000FF);
        data[7] = (byte) ((v1 >>> 24) & 0x000000FF);

        return data;
    }

    // decrypt
    public byte[] decrypt(byte[] data) {

        long sum;
        int v0, v1;
        long delta = Long.parseLong(DELTA, 16);
        v0 = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8) | ((data[2] & 0xFF) << 16) | ((data[3] & 0xFF) << 24);
        v1 = (data[4] & 0xFF) | ((data[5] & 0xFF) << 8) | ((data[6] & 0xFF) << 16) | ((data[7] & 0xFF) << 24);
        // Starts at the sum encryption ended with, keeping only its low 32 bits: 32 cycles gives
        // 0x13C6EF3720, which acts as 0xC6EF3720.
        sum = delta * this.cycles;
        for (int i = 0; i < this.cycles; i++) {
            // Runs the rounds in reverse: v1 first, then sum steps back, then v0.
            v1 -= (sum + key[(int) ((sum >>> 11) & 3)]) ^ ((v0 << 4 ^ v0 >>> 5) + v0);
            sum -= delta;
            v0 -= (sum + key[(int) (sum & 3)]) ^ ((v1 << 4 ^ v1 >>> 5) + v1);
        }

        data[0] = (byte) (v0 & 0x000000FF);
        data[1] = (byte) ((v0 >>> 8) & 0x000000FF);
        data[2] = (byte) ((v0 >>> 16) & 0x000000FF);
        data[3] = (byte) ((v0 >>> 24) & 0x000000FF);

        data[4] = (byte) (v1 & 0x000000FF);
        data[5] = (byte) ((v1 >>> 8) & 0x000000FF);
        data[6] = (byte) ((v1 >>> 16) & 0x000000FF);
        data[7] = (byte) ((v1 >>> 24) & 0x000000FF);
        return data;
    }
}
