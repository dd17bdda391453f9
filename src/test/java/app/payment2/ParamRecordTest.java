/*
 * Writes field definitions with writeTo and reads them back with readFrom through an in-memory
 * byte stream. The tests check that each part survives and that the saved flag comes back set only
 * as shown.
 */
package app.payment2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.junit.Test;

public class ParamRecordTest {

    /**
     * Writes the record to a byte array, then reads it into a new record from those bytes.
     */
    private static ParamRecord readBack(ParamRecord record) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        record.writeTo(new DataOutputStream(bytes));
        ParamRecord read = new ParamRecord();
        read.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return read;
    }

    @Test
    public void fieldDefinitionSurvivesTheRecordStore() throws IOException {
        Vector values = new Vector();
        values.addElement("Москва");
        values.addElement("Тверь");
        Vector keys = new Vector();
        keys.addElement("77");
        keys.addElement("69");
        // Flags 5, with keys and values as two lists of the same length.
        ParamRecord record = new ParamRecord("region", "Регион", "Выберите регион", 3, "77", 2,
                values, 5, keys);

        ParamRecord read = readBack(record);

        assertEquals("region", read.name);
        assertEquals("Регион", read.title);
        assertEquals("Выберите регион", read.description);
        assertEquals(3, read.type);
        assertEquals(5, read.flags);
        assertEquals(keys, read.keys);
        assertEquals(values, read.values);
        // The record was written with flags 5, and it comes back saved.
        assertTrue(read.saved);
    }

    @Test
    public void onlyFieldsWithFlagsComeBackSaved() throws IOException {
        ParamRecord plain = new ParamRecord("account", "Номер", "", 1);
        // The plain record gets empty key and value lists before it is written.
        plain.keys = new Vector();
        plain.values = new Vector();

        ParamRecord read = readBack(plain);

        // A record built without flags comes back not saved.
        assertFalse(read.saved);
        // The record named "account" is still recognised as the account field after the round
        // trip.
        assertTrue(read.isAccount());
        // A record made with ofValue is saved at once.
        assertTrue(ParamRecord.ofValue("account", "9031234567").saved);
    }
}
