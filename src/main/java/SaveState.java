/*
 * Serializes a record to a binary stream and reads it back. The layout is a count, then that many
 * char/boolean pairs, then exactly 26 letter flags, then the min, max and mode ints. readFrom
 * consumes the fields in exactly the order writeTo emits them, so a change to one method must be
 * mirrored in the other.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SaveState {
    int count;
    int minValue = 0;
    int maxValue = 0;
    int mode = 2;
    String text; 
    boolean[] flags; 
    boolean[] letterFlags = new boolean[26];

    /**
     * Requires text and flags to hold at least count entries, since both are indexed up to count
     * minus one.
     */
    public final void writeTo(DataOutputStream dataoutputstream) throws IOException {
        dataoutputstream.writeInt(count);
        for (int i = 0; i < count; i++) {
            dataoutputstream.writeChar(text.charAt(i));
            dataoutputstream.writeBoolean(flags[i]);
        }
        for (int i = 0; i < 26; i++) {
            dataoutputstream.writeBoolean(letterFlags[i]);
        }
        dataoutputstream.writeInt(minValue);
        dataoutputstream.writeInt(maxValue);
        dataoutputstream.writeInt(mode);
    }

    /**
     * Allocates flags with the stored count, so a negative count throws
     * NegativeArraySizeException. letterFlags is overwritten in place rather than reallocated.
     */
    public final void readFrom(DataInputStream datainputstream) throws IOException {
        count = datainputstream.readInt();
        flags = new boolean[count];
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < count; i++) {
            buffer.append(datainputstream.readChar());
            flags[i] = datainputstream.readBoolean();
        }
        text = buffer.toString();
        for (int i = 0; i < 26; i++) {
            letterFlags[i] = datainputstream.readBoolean();
        }
        minValue = datainputstream.readInt();
        maxValue = datainputstream.readInt();
        mode = datainputstream.readInt();
    }
}
