import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

// the stored flags (ARCADE: an arcade game can be continued) and sound settings
final class Settings {
    private static Hashtable values = new Hashtable();

    // reads the stored flags and settings
    static void init() {
        // Cleared first, so a missing record leaves every value at 0; a record that breaks part
        // way keeps the entries read before the failure.
        values.clear();
        try {
            DataInputStream stream = Profile.readRecord("SETTINGS");
            // The record is an int count followed by that many pairs of UTF key and int value, as
            // save writes it; a count of 0 or less reads no pairs.
            for (int count = stream.readInt(); count > 0; count--) {
                values.put(stream.readUTF(), new Integer(stream.readInt()));
            }
        } catch (Exception e) {
            Log.write("no stored settings");
        }
    }

    // hands the stored volumes and vibration on; the music question keeps a stored volume
    static void prepare() {
        // A key never stored reads as 0, so a fresh install starts with both volumes at 0 and
        // vibration off.
        SoundPlayer.musicVolumeLevel = (byte)get("MUSIC");
        SoundPlayer.soundVolumeLevel = (byte)get("SOUNDS");
        GameMain.vibrationOn = get("VIBRATION") != 0;
    }

    // stops the music when it has been switched off and stores the settings
    static void storeSound() {
        if (!SoundPlayer.musicEnabled) {
            SoundPlayer.stopMusic();
        }
        values.put("MUSIC", new Integer(SoundPlayer.musicVolumeLevel));
        values.put("SOUNDS", new Integer(SoundPlayer.soundVolumeLevel));
        values.put("VIBRATION", new Integer(GameMain.vibrationOn ? 1 : 0));
        save();
    }

    static boolean isSet(String name) {
        return get(name) != 0;
    }

    static void store(String name, boolean value) {
        values.put(name, new Integer(value ? 1 : 0));
        save();
    }

    /**
     * An absent name gives 0, so isSet is false for any flag that was never stored.
     */
    private static int get(String name) {
        Integer value = (Integer)values.get(name);
        return value == null ? 0 : value.intValue();
    }

    private static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bytes);
            // The whole table is rewritten each time; the key order follows the Hashtable's
            // enumeration, which init does not depend on.
            stream.writeInt(values.size());
            for (Enumeration keys = values.keys(); keys.hasMoreElements(); ) {
                String key = (String)keys.nextElement();
                stream.writeUTF(key);
                stream.writeInt(((Integer)values.get(key)).intValue());
            }
            Profile.writeRecord("SETTINGS", bytes.toByteArray());
        } catch (Exception e) {
            // A failed write is only logged; the in-memory value keeps the change until the next
            // init.
            Log.write("save settings: " + e.toString());
        }
    }
}
