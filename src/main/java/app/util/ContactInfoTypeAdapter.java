/*
 * Gson adapter that reads a JSON object into a ContactInfo. It takes the name, email and phone
 * members as strings and skips every other member. Reading is one pass: beginObject, a loop over
 * member names until hasNext is false, then endObject. write leaves the writer untouched.
 */
package app.util;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.bramelor.newlassov2.core.api.model.ContactInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;

public final class ContactInfoTypeAdapter extends TypeAdapter<ContactInfo> {
    @Override
    @NotNull
    public ContactInfo read(@Nullable JsonReader read) throws IOException {
        // A null reader returns an empty ContactInfo and consumes nothing.
        ContactInfo info = new ContactInfo();
        if (read != null) {
            read.beginObject();
        }

        while(true) {
            if (read == null || !read.hasNext()) {
                if (read != null) {
                    read.endObject();
                }

                return info;
            }

            String key = read.nextName();
            if (key == null) {
                // A null name matches no field, so its value is skipped.
                key = "";
            }

            // The hash narrows the key and equals confirms it. A repeated key keeps its last
            // non-null value.
            int keyHash = key.hashCode();
            String value;
            // The three constants are the String hash codes of "name", "email" and "phone". A
            // branch is entered only for a key with that hash, and the equals call then confirms
            // the key.
            if (keyHash != 3373707) {
                if (keyHash != 96619420) {
                    // A matched key whose value is JSON null falls through to skipValue. The field
                    // then keeps whatever the new ContactInfo holds.
                    if (keyHash == 106642798 && key.equals("phone") && read.peek() != JsonToken.NULL) {
                        value = read.nextString();
                        info.setPhone(value);
                        continue;
                    }
                } else if (key.equals("email") && read.peek() != JsonToken.NULL) {
                    value = read.nextString();
                    info.setEmail(value);
                    continue;
                }
            } else if (key.equals("name") && read.peek() != JsonToken.NULL) {
                value = read.nextString();
                info.setName(value);
                continue;
            }

            // 空值和未知字段的值都跳过
            read.skipValue();
        }
    }

    @Override
    public void write(@Nullable JsonWriter out, @Nullable ContactInfo value){
    }
}
