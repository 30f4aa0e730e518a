/*
 * Parses a dotted IPv4 address into one int and clears the bits past the prefix, so equal nets
 * compare equal as ints.
 */
package unnamed;

// An IPv4 net: the network address as an int, host bits cleared
public class CidrAddress {
    public final int address;
    public final int prefixLength;

    public CidrAddress(String address, int prefixLength) {
        String[] parts = address.split("\\.");
        if (parts.length != 4) throw new IllegalArgumentException(address);
        int value = 0;
        for (String part : parts) value = value << 8 | Integer.parseInt(part);
        this.prefixLength = prefixLength;
        this.address = value & mask(prefixLength);
    }

    static int mask(int prefixLength) {
        // Prefix 0 is handled apart because Java shifts an int by the count mod 32, so -1 << 32
        // would give -1 rather than 0.
        return prefixLength == 0 ? 0 : -1 << (32 - prefixLength);
    }
}
