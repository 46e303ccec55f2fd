/*
 * Buffers written characters in memory until a charset can be chosen, then opens an
 * OutputStreamWriter on the wrapped OutputStream with that charset and sends it the buffered text
 * followed by all later writes. writeChunk picks the charset from a pattern match on the buffered
 * text before a marker position, or falls back to the charset given at construction. close makes
 * the same switch without detection if it has not happened yet. Many branch decisions come from
 * boolean helpers whose call sites are built once through a bootstrap method and cached per slot
 * in CallLinkage. Strings compared against the buffer come from a decoded table that decodeString
 * caches.
 */
package fuck_you;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EncodingStringWriter extends Writer {
   /**
    * Byte stream that the eventual OutputStreamWriter wraps; it is closed directly here only when
    * close finds the charset unsupported.
    */
   private final OutputStream output;
   /**
    * Fallback charset: the constructor argument, or on one constructor branch a decoded table
    * entry when the argument is null; every path that fails to detect a charset copies this into
    * charsetName.
    */
   private final String charsetOption;
   /**
    * Holds text while no charset is chosen; writeChunk sets it to null when it creates the real
    * writer, and write() uses that null to route later calls straight to writer.
    */
   private StringWriter buffer;
   /**
    * Null until a charset is chosen; once set, write, flush and close delegate to it.
    */
   private Writer writer;
   /**
    * Charset actually used for the output writer; getCharsetName returns null until writeChunk or
    * close assigns it.
    */
   private String charsetName;
   /**
    * Pattern whose group(1) writeChunk reads as the charset name found in the buffered text.
    */
   static final Pattern charsetPattern;
   /**
    * Masked strings unpacked by the static block; decodeString indexes this and decodedStrings by
    * the same slot.
    */
   private static final String[] encodedStrings;
   /**
    * Lazily filled cache of decoded entries, so each slot is decoded at most once per successful
    * call.
    */
   private static final String[] decodedStrings;

   static {
      // Unpacks the string table: each chunk is XOR-masked with a repeating 7-value key
      String[] strings = new String[3];
      // Next free slot in strings; it rises by one per unpacked chunk.
      int count = 0;
      String packed = "";
      int packedLength = packed.length();
      int chunkLength = 5;
      int index = -1;
      while (true) {
         index++;
         char[] chars = packed.substring(index, index + chunkLength).toCharArray();
         int position = 0;
         do {
            int mask;
            // The mask repeats every seven characters, so position 7 gets the same mask as
            // position 0 and position 8 the same as position 1.
            switch (position % 7) {
            case 0:
               mask = 100;
               break;
            case 1:
               mask = 58;
               break;
            case 2:
               mask = 111;
               break;
            case 3:
               mask = 17;
               break;
            case 4:
               mask = 99;
               break;
            case 5:
               mask = 49;
               break;
            default:
               mask = 30;
            }

            // XOR with the same mask is its own inverse, so this one step both masks and unmasks.
            chars[position] = (char)(chars[position] ^ mask);
            position++;
         } while (position < chars.length);

         // Interning means equal table strings share one instance with any matching literal
         // elsewhere in the program.
         strings[count++] = (new String(chars)).intern();
         // Moves past the chunk just read; the loop ends once that position reaches the end of the
         // packed text.
         if ((index += chunkLength) >= packedLength) {
            break;
         }

         // The character right after a chunk holds the next chunk's length, and the index++ at the
         // top of the loop then steps over it, so a chunk ending at index 4 puts the length at
         // index 5 and the next chunk at index 6.
         chunkLength = packed.charAt(index);
      }

      encodedStrings = strings;
      decodedStrings = new String[3];
      // The compiled pattern is taken from CharsetPatterns rather than compiled here.
      charsetPattern = CharsetPatterns.pattern;
   }

   /**
    * No charset given, so the other constructor decides the fallback.
    */
   public EncodingStringWriter(OutputStream output) {
      this(output, null);
   }

   public EncodingStringWriter(OutputStream output, String charsetOption) {
      // The same constant goes to constructFlag as a seed and, truncated to int, to decodeString
      // as its salt.
      long key = 115864791028318L;
      boolean flag = constructFlag(1332103763134338423L, key);
      // Initial capacity 4096 matches the most text writeChunk will keep before forcing a
      // decision.
      this.buffer = new StringWriter(4096);
      this.output = output;
      String charset = charsetOption;
      // On this branch a null argument is replaced by a decoded table entry; on the other branch
      // the argument is stored unchanged, null included.
      if (!flag) {
         charset = charsetOption != null ? charsetOption : decodeString(541704871, 541716213, (int)key);
      }

      this.charsetOption = charset;
   }

   /**
    * The file is opened immediately, so a missing or unwritable path fails here with
    * FileNotFoundException rather than on the first write.
    */
   public EncodingStringWriter(File file) throws FileNotFoundException {
      this(file, null);
   }

   public EncodingStringWriter(File file, String charset) throws FileNotFoundException {
      // The FileOutputStream opened here belongs to this writer and is released only through
      // close.
      this(new FileOutputStream(file), charset);
   }

   /**
    * Null until a charset has been chosen by writeChunk or close.
    */
   public String getCharsetName() {
      return this.charsetName;
   }

   /**
    * Returns the fallback charset, not the one detected from the text.
    */
   public String getCharset() {
      return this.charsetOption;
   }

   @Override
   public void close() {
      try {
         // Result comes from a linked call site; when it is true the buffered path below is
         // skipped entirely.
         boolean flag = closeFlag(-7744047432928930932L, 107563133539493L);
         Writer target = this.writer;
         if (!flag) {
            // No writer yet means too little text was written for detection, so close uses the
            // fallback charset without looking at the buffer.
            if (target == null) {
               this.charsetName = this.charsetOption;
               try {
                  this.writer = new OutputStreamWriter(this.output, this.charsetName);
               } catch (UnsupportedEncodingException unsupported) {
                  // Closing the byte stream before rethrowing releases it, which matters when it
                  // was opened by the File constructors.
                  this.output.close();
                  throw unsupported;
               }
               // Everything written so far is still only in memory; this is the only place it
               // reaches the output on this path.
               this.writer.write(this.buffer.toString());
            }

            target = this.writer;
         }

         // Closing an OutputStreamWriter also closes the wrapped OutputStream, so output is closed
         // through this call on the normal path.
         target.close();
      } catch (Throwable thrown) {
         // Lets checked exceptions such as IOException escape even though close declares none.
         throw rethrow(thrown);
      }
   }

   @Override
   public void flush() {
      try {
         boolean flag = flushFlag(-2090071427133561355L, 122235249615580L);
         Writer target = this.writer;
         if (!flag) {
            if (target == null) {
               // Before a charset is chosen there is nothing to flush; buffered text stays in
               // memory and is not pushed to output.
               return;
            }

            target = this.writer;
         }

         target.flush();
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // Collects up to 4096 chars until the charset can be detected, then switches to a real writer
   private void writeChunk(char[] chars, char ch, int offset, int count, int start, int end) {
      try {
         // Reassembles the 64-bit value that write split into three parts: ch fills bits 48 to 63,
         // the low 32 bits of start fill bits 16 to 47, and the low 16 bits of end fill bits 0 to
         // 15.
         long key = (long)ch << 48 | (long)start << 32 >>> 16 | (long)end << 48 >>> 48;
         // Starts as the whole request and shrinks only when the buffer would overflow its limit.
         int written = count;
         boolean flag = chunkFlag(-8872447547637120043L, key);
         StringBuffer text = this.buffer.getBuffer();
         if (flag) {
            // On this branch nothing is stored; the call returns while the buffer plus the request
            // stays under 4096.
            if (text.length() + count < 4096) {
               return;
            }
         } else {
            if (text.length() + count > 4096) {
               written = 4096 - text.length();
            }

            this.buffer.write(chars, offset, written);
            // Fewer than five chars are too few for the leading-text check below, so the method
            // waits for more input.
            if (text.length() < 5) {
               return;
            }
         }

         // Checks the first five buffered chars, fetched through leadingText, against a decoded
         // table entry.
         boolean declared = bufferHasMark(leadingText(text, 0, 5, -8872246768120825627L, key), decodeString(118576132, 118570497, (int)key), -8873037681344986222L, key);
         if (!flag && !declared) {
            this.charsetName = this.charsetOption;
         } else {
            // On the non-flag path this is the position of another decoded entry in the buffer, or
            // -1 if it is absent; the charset is only searched for in the text before it.
            int index = flag ? (declared ? 1 : 0) : text.indexOf(decodeString(118576135, 118562095, (int)key));
            if (end < 0) {
               if (index >= (flag ? 1 : 0)) {
                  this.charsetName = this.charsetOption;
               }

               if (flag) {
                  this.charsetName = this.charsetOption;
               }
            } else if (!flag && index > 0) {
               // Matches only the text in front of index, so a charset name after that position is
               // never picked up.
               Matcher matcher = charsetPattern.matcher(bufferText(text, 0, index, -8872246768120825627L, key));
               if (matcher.find()) {
                  // Upper-casing gives one spelling for names that differ only in letter case.
                  this.charsetName = matcher.group(1).toUpperCase();
                  // Passes bounds that leave out the first and last character of the match, so a
                  // seven-character match gives bounds 1 and 6.
                  this.charsetName = trimmedBody(this.charsetName, 1, this.charsetName.length() - 1, -8872185275437221508L, key);
               } else {
                  this.charsetName = this.charsetOption;
               }
            } else {
               int length = flag ? index : text.length();
               if (start <= 0) {
                  if (length != 0) {
                     this.charsetName = this.charsetOption;
                  }
               } else {
                  if (length >= 4096) {
                     this.charsetName = this.charsetOption;
                  }

                  if (flag) {
                     this.charsetName = this.charsetOption;
                  }
               }
            }
         }

         // Stays this unless the branch below creates the real writer.
         Writer target = this;
         if (end > 0 && !flag) {
            if (this.charsetName == null) {
               // No charset chosen yet, so the text stays buffered and the next write tries again.
               return;
            }

            // Nulling the field is what makes later write() calls skip writeChunk; the local text
            // still refers to the old buffer's contents, so nothing is lost.
            this.buffer = null;
            this.writer = new OutputStreamWriter(this.output, this.charsetName);
            target = this.writer;
         }

         if (flag) {
            // Only the part beyond written goes out here.
            target.write(chars, offset + written, count - written);
            return;
         }

         // Buffered text goes out first so the output keeps the order in which characters were
         // written.
         target.write(text.toString());
         if (count > written) {
            // Sends the part of this call that did not fit under the 4096 limit straight to the
            // new writer.
            this.writer.write(chars, offset + written, count - written);
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   @Override
   public void write(char[] chars, int offset, int count) {
      try {
         long key = 58413383277564L;
         // Splits a fixed value into a 16-bit, a 32-bit and a 16-bit part that writeChunk
         // recombines into the same value.
         long mixed = key ^ 0x72e6941b5f00L;
         int high = (int)(mixed >>> 48);
         int middle = (int)(mixed << 16 >>> 32);
         int low = (int)(mixed << 48 >>> 48);
         boolean flag = writeFlag(-2603422463365309227L, key);
         // A non-null buffer means no charset has been chosen yet, so the call goes through
         // writeChunk.
         Writer target = this.buffer;
         if (!flag) {
            if (target != null) {
               this.writeChunk(chars, (char)high, offset, count, middle, low);
               return;
            }

            // After detection every write goes straight to the charset writer with no extra
            // buffering.
            target = this.writer;
         }

         target.write(chars, offset, count);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // Decodes one entry of the string table and caches the result
   private static String decodeString(int lookup, int seed, int salt) {
      // Keeps only the low 16 bits of lookup XOR salt XOR a constant as the table slot, so the
      // result must fall inside the three-entry arrays.
      int slot = (lookup ^ salt ^ 0xffffd0f9) & 0xffff;
      // A slot is decoded once; later calls with the same slot return the cached string.
      if (decodedStrings[slot] == null) {
         char[] chars = encodedStrings[slot].toCharArray();
         int key;
         // The starting key for this entry is selected by the low byte of its first character
         // through a 256-way table.
         switch(chars[0] & 255) {
         case 0:
            key = 130;
            break;
         case 1:
            key = 209;
            break;
         case 2:
            key = 49;
            break;
         case 3:
            key = 222;
            break;
         case 4:
            key = 110;
            break;
         case 5:
            key = 203;
            break;
         case 6:
            key = 134;
            break;
         case 7:
            key = 194;
            break;
         case 8:
            key = 177;
            break;
         case 9:
            key = 42;
            break;
         case 10:
            key = 131;
            break;
         case 11:
            key = 174;
            break;
         case 12:
            key = 158;
            break;
         case 13:
            key = 138;
            break;
         case 14:
            key = 7;
            break;
         case 15:
            key = 52;
            break;
         case 16:
            key = 145;
            break;
         case 17:
            key = 18;
            break;
         case 18:
            key = 35;
            break;
         case 19:
            key = 95;
            break;
         case 20:
            key = 220;
            break;
         case 21:
            key = 171;
            break;
         case 22:
            key = 227;
            break;
         case 23:
            key = 87;
            break;
         case 24:
            key = 88;
            break;
         case 25:
            key = 6;
            break;
         case 26:
            key = 92;
            break;
         case 27:
            key = 230;
            break;
         case 28:
            key = 64;
            break;
         case 29:
            key = 150;
            break;
         case 30:
            key = 119;
            break;
         case 31:
            key = 246;
            break;
         case 32:
            key = 2;
            break;
         case 33:
            key = 168;
            break;
         case 34:
            key = 33;
            break;
         case 35:
            key = 197;
            break;
         case 36:
            key = 28;
            break;
         case 37:
            key = 111;
            break;
         case 38:
            key = 183;
            break;
         case 39:
            key = 38;
            break;
         case 40:
            key = 208;
            break;
         case 41:
            key = 84;
            break;
         case 42:
            key = 224;
            break;
         case 43:
            key = 91;
            break;
         case 44:
            key = 122;
            break;
         case 45:
            key = 77;
            break;
         case 46:
            key = 175;
            break;
         case 47:
            key = 66;
            break;
         case 48:
            key = 129;
            break;
         case 49:
            key = 191;
            break;
         case 50:
            key = 249;
            break;
         case 51:
            key = 8;
            break;
         case 52:
            key = 248;
            break;
         case 53:
            key = 139;
            break;
         case 54:
            key = 193;
            break;
         case 55:
            key = 86;
            break;
         case 56:
            key = 15;
            break;
         case 57:
            key = 34;
            break;
         case 58:
            key = 163;
            break;
         case 59:
            key = 151;
            break;
         case 60:
            key = 233;
            break;
         case 61:
            key = 27;
            break;
         case 62:
            key = 108;
            break;
         case 63:
            key = 43;
            break;
         case 64:
            key = 157;
            break;
         case 65:
            key = 170;
            break;
         case 66:
            key = 244;
            break;
         case 67:
            key = 242;
            break;
         case 68:
            key = 71;
            break;
         case 69:
            key = 14;
            break;
         case 70:
            key = 105;
            break;
         case 71:
            key = 179;
            break;
         case 72:
            key = 188;
            break;
         case 73:
            key = 100;
            break;
         case 74:
            key = 238;
            break;
         case 75:
            key = 252;
            break;
         case 76:
            key = 55;
            break;
         case 77:
            key = 0;
            break;
         case 78:
            key = 98;
            break;
         case 79:
            key = 103;
            break;
         case 80:
            key = 166;
            break;
         case 81:
            key = 97;
            break;
         case 82:
            key = 13;
            break;
         case 83:
            key = 136;
            break;
         case 84:
            key = 53;
            break;
         case 85:
            key = 45;
            break;
         case 86:
            key = 185;
            break;
         case 87:
            key = 9;
            break;
         case 88:
            key = 21;
            break;
         case 89:
            key = 149;
            break;
         case 90:
            key = 117;
            break;
         case 91:
            key = 216;
            break;
         case 92:
            key = 72;
            break;
         case 93:
            key = 107;
            break;
         case 94:
            key = 82;
            break;
         case 95:
            key = 212;
            break;
         case 96:
            key = 146;
            break;
         case 97:
            key = 96;
            break;
         case 98:
            key = 164;
            break;
         case 99:
            key = 19;
            break;
         case 100:
            key = 125;
            break;
         case 101:
            key = 32;
            break;
         case 102:
            key = 109;
            break;
         case 103:
            key = 221;
            break;
         case 104:
            key = 124;
            break;
         case 105:
            key = 56;
            break;
         case 106:
            key = 47;
            break;
         case 107:
            key = 90;
            break;
         case 108:
            key = 192;
            break;
         case 109:
            key = 228;
            break;
         case 110:
            key = 69;
            break;
         case 111:
            key = 207;
            break;
         case 112:
            key = 236;
            break;
         case 113:
            key = 40;
            break;
         case 114:
            key = 243;
            break;
         case 115:
            key = 153;
            break;
         case 116:
            key = 165;
            break;
         case 117:
            key = 80;
            break;
         case 118:
            key = 155;
            break;
         case 119:
            key = 113;
            break;
         case 120:
            key = 253;
            break;
         case 121:
            key = 159;
            break;
         case 122:
            key = 235;
            break;
         case 123:
            key = 4;
            break;
         case 124:
            key = 172;
            break;
         case 125:
            key = 127;
            break;
         case 126:
            key = 5;
            break;
         case 127:
            key = 128;
            break;
         case 128:
            key = 101;
            break;
         case 129:
            key = 118;
            break;
         case 130:
            key = 144;
            break;
         case 131:
            key = 120;
            break;
         case 132:
            key = 85;
            break;
         case 133:
            key = 1;
            break;
         case 134:
            key = 121;
            break;
         case 135:
            key = 195;
            break;
         case 136:
            key = 26;
            break;
         case 137:
            key = 41;
            break;
         case 138:
            key = 57;
            break;
         case 139:
            key = 229;
            break;
         case 140:
            key = 81;
            break;
         case 141:
            key = 200;
            break;
         case 142:
            key = 247;
            break;
         case 143:
            key = 102;
            break;
         case 144:
            key = 59;
            break;
         case 145:
            key = 210;
            break;
         case 146:
            key = 70;
            break;
         case 147:
            key = 160;
            break;
         case 148:
            key = 73;
            break;
         case 149:
            key = 156;
            break;
         case 150:
            key = 137;
            break;
         case 151:
            key = 63;
            break;
         case 152:
            key = 58;
            break;
         case 153:
            key = 218;
            break;
         case 154:
            key = 44;
            break;
         case 155:
            key = 78;
            break;
         case 156:
            key = 39;
            break;
         case 157:
            key = 167;
            break;
         case 158:
            key = 176;
            break;
         case 159:
            key = 83;
            break;
         case 160:
            key = 51;
            break;
         case 161:
            key = 22;
            break;
         case 162:
            key = 202;
            break;
         case 163:
            key = 255;
            break;
         case 164:
            key = 76;
            break;
         case 165:
            key = 75;
            break;
         case 166:
            key = 99;
            break;
         case 167:
            key = 232;
            break;
         case 168:
            key = 219;
            break;
         case 169:
            key = 79;
            break;
         case 170:
            key = 89;
            break;
         case 171:
            key = 169;
            break;
         case 172:
            key = 214;
            break;
         case 173:
            key = 126;
            break;
         case 174:
            key = 154;
            break;
         case 175:
            key = 50;
            break;
         case 176:
            key = 143;
            break;
         case 177:
            key = 234;
            break;
         case 178:
            key = 206;
            break;
         case 179:
            key = 152;
            break;
         case 180:
            key = 94;
            break;
         case 181:
            key = 241;
            break;
         case 182:
            key = 186;
            break;
         case 183:
            key = 11;
            break;
         case 184:
            key = 225;
            break;
         case 185:
            key = 106;
            break;
         case 186:
            key = 61;
            break;
         case 187:
            key = 240;
            break;
         case 188:
            key = 114;
            break;
         case 189:
            key = 135;
            break;
         case 190:
            key = 36;
            break;
         case 191:
            key = 199;
            break;
         case 192:
            key = 115;
            break;
         case 193:
            key = 254;
            break;
         case 194:
            key = 54;
            break;
         case 195:
            key = 196;
            break;
         case 196:
            key = 147;
            break;
         case 197:
            key = 184;
            break;
         case 198:
            key = 226;
            break;
         case 199:
            key = 251;
            break;
         case 200:
            key = 190;
            break;
         case 201:
            key = 205;
            break;
         case 202:
            key = 133;
            break;
         case 203:
            key = 31;
            break;
         case 204:
            key = 148;
            break;
         case 205:
            key = 62;
            break;
         case 206:
            key = 141;
            break;
         case 207:
            key = 10;
            break;
         case 208:
            key = 198;
            break;
         case 209:
            key = 162;
            break;
         case 210:
            key = 12;
            break;
         case 211:
            key = 250;
            break;
         case 212:
            key = 68;
            break;
         case 213:
            key = 67;
            break;
         case 214:
            key = 112;
            break;
         case 215:
            key = 189;
            break;
         case 216:
            key = 17;
            break;
         case 217:
            key = 201;
            break;
         case 218:
            key = 3;
            break;
         case 219:
            key = 211;
            break;
         case 220:
            key = 74;
            break;
         case 221:
            key = 173;
            break;
         case 222:
            key = 48;
            break;
         case 223:
            key = 132;
            break;
         case 224:
            key = 161;
            break;
         case 225:
            key = 25;
            break;
         case 226:
            key = 204;
            break;
         case 227:
            key = 215;
            break;
         case 228:
            key = 245;
            break;
         case 229:
            key = 23;
            break;
         case 230:
            key = 93;
            break;
         case 231:
            key = 123;
            break;
         case 232:
            key = 180;
            break;
         case 233:
            key = 237;
            break;
         case 234:
            key = 213;
            break;
         case 235:
            key = 46;
            break;
         case 236:
            key = 37;
            break;
         case 237:
            key = 142;
            break;
         case 238:
            key = 116;
            break;
         case 239:
            key = 60;
            break;
         case 240:
            key = 29;
            break;
         case 241:
            key = 187;
            break;
         case 242:
            key = 239;
            break;
         case 243:
            key = 24;
            break;
         case 244:
            key = 217;
            break;
         case 245:
            key = 182;
            break;
         case 246:
            key = 231;
            break;
         case 247:
            key = 181;
            break;
         case 248:
            key = 20;
            break;
         case 249:
            key = 140;
            break;
         case 250:
            key = 16;
            break;
         case 251:
            key = 104;
            break;
         case 252:
            key = 30;
            break;
         case 253:
            key = 65;
            break;
         case 254:
            key = 223;
            break;
         default:
            key = 178;
         }

         // Both running keys come from the seed combined with the caller's salt, so equal seeds
         // with different salts decode differently.
         int mixed = seed ^ salt;
         // Subtracting the table key and adding 256 when negative keeps the result in 0 to 255, so
         // a low byte of 10 with key 30 gives 236.
         int evenKey = (mixed & 255) - key;
         if (evenKey < 0) {
            evenKey += 256;
         }

         // Same as the even key, but taken from the second byte of the mixed value.
         int oddKey = ((mixed & '\uffff') >>> 8) - key;
         if (oddKey < 0) {
            oddKey += 256;
         }

         // Even and odd positions use separate running keys, each updated from the character it
         // just decoded.
         for(int position = 0; position < chars.length; ++position) {
            if (position % 2 == 0) {
               chars[position] = (char)(chars[position] ^ evenKey);
               // Rotates the 8-bit key right by three, so 1 becomes 32, and then mixes in the
               // decoded character, making each key depend on all earlier output at that parity.
               evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[position]) & 255;
            } else {
               chars[position] = (char)(chars[position] ^ oddKey);
               oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[position]) & 255;
            }
         }

         decodedStrings[slot] = (new String(chars)).intern();
      }

      return decodedStrings[slot];
   }

   /**
    * The cast to T is erased at runtime, so the original Throwable, checked or not, is thrown
    * unchanged; the RuntimeException return type lets callers write throw rethrow(...) so the
    * compiler treats the path as ended.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * Slot 0 of CallLinkage.cells holds the call site; the first caller builds it, and concurrent
    * callers all end up using the one kept by CallLinkage.keep.
    */
   private static boolean constructFlag(long key, long seed) {
      CallLinkage linked = CallLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", flagType()), null);
         } catch (LinkageError error) {
            // A failed link is remembered, so every later call throws the same LinkageError
            // instead of retrying.
            linked = CallLinkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the exact (long,long)boolean type, which site has already checked, so
         // changing the argument or cast types here would throw WrongMethodTypeException.
         return (boolean)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
      } catch (Throwable thrown) {
         // Passes any failure from the target through unchanged, checked exceptions included.
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Slot 1 caches the handle for DynamicBootstrap.a that every call-site builder in this class
    * invokes.
    */
   private static MethodHandle bootstrapHandle() {
      CallLinkage linked = CallLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(DynamicBootstrap.class, "a", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // Reflective failures are turned into a matching LinkageError so the slot can store
            // them the same way as other link errors.
            linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * The standard bootstrap signature (Lookup, String, MethodType) returning CallSite, matching
    * the three arguments each builder passes to site.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[3];
      parameters[0] = MethodHandles.Lookup.class;
      parameters[1] = String.class;
      parameters[2] = MethodType.class;
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * Shared (long,long)boolean type for the constructor, close, flush, writeChunk and write flag
    * sites.
    */
   private static MethodType flagType() {
      Class<?>[] parameters = new Class<?>[2];
      parameters[0] = Long.TYPE;
      parameters[1] = Long.TYPE;
      return MethodType.methodType(Boolean.TYPE, parameters);
   }

   /**
    * Same scheme as constructFlag, using slot 2.
    */
   private static boolean closeFlag(long key, long seed) {
      CallLinkage linked = CallLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", flagType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(2, null, error);
         }
      }

      try {
         return (boolean)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Same scheme as constructFlag, using slot 3.
    */
   private static boolean flushFlag(long key, long seed) {
      CallLinkage linked = CallLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", flagType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(3, null, error);
         }
      }

      try {
         return (boolean)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Same scheme as constructFlag, using slot 4.
    */
   private static boolean chunkFlag(long key, long seed) {
      CallLinkage linked = CallLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", flagType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(4, null, error);
         }
      }

      try {
         return (boolean)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Slot 5; its site type comes from matchType and so differs from the flag helpers.
    */
   private static boolean bufferHasMark(String text, Object other, long key, long seed) {
      CallLinkage linked = CallLinkage.cells.get(5);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", matchType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(5, null, error);
         }
      }

      try {
         return (boolean)((CallSite)linked.get()).getTarget().invokeExact(text, other, key, seed);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Type (String, Object, long, long) returning boolean, used only by the slot 5 site.
    */
   private static MethodType matchType() {
      Class<?>[] parameters = new Class<?>[4];
      parameters[0] = String.class;
      parameters[1] = Object.class;
      parameters[2] = Long.TYPE;
      parameters[3] = Long.TYPE;
      return MethodType.methodType(Boolean.TYPE, parameters);
   }

   /**
    * Slot 6; writeChunk calls it with bounds 0 and 5 to get the leading text of the buffer.
    */
   private static String leadingText(StringBuffer text, int from, int to, long key, long seed) {
      CallLinkage linked = CallLinkage.cells.get(6);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(6, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(text, from, to, key, seed);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Type (StringBuffer, int, int, long, long) returning String, shared by the slot 6 and slot 7
    * sites.
    */
   private static MethodType textType() {
      Class<?>[] parameters = new Class<?>[5];
      parameters[0] = StringBuffer.class;
      parameters[1] = Integer.TYPE;
      parameters[2] = Integer.TYPE;
      parameters[3] = Long.TYPE;
      parameters[4] = Long.TYPE;
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same type as leadingText but a separate slot, 7, and so its own call site.
    */
   private static String bufferText(StringBuffer text, int from, int to, long key, long seed) {
      CallLinkage linked = CallLinkage.cells.get(7);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(7, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(7, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(text, from, to, key, seed);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Slot 8; takes a String rather than a StringBuffer, hence stringType.
    */
   private static String trimmedBody(String text, int from, int to, long key, long seed) {
      CallLinkage linked = CallLinkage.cells.get(8);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(8, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(8, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(text, from, to, key, seed);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Type (String, int, int, long, long) returning String for the slot 8 site.
    */
   private static MethodType stringType() {
      Class<?>[] parameters = new Class<?>[5];
      parameters[0] = String.class;
      parameters[1] = Integer.TYPE;
      parameters[2] = Integer.TYPE;
      parameters[3] = Long.TYPE;
      parameters[4] = Long.TYPE;
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same scheme as constructFlag, using slot 9, consulted on every write.
    */
   private static boolean writeFlag(long key, long seed) {
      CallLinkage linked = CallLinkage.cells.get(9);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(9, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", flagType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(9, null, error);
         }
      }

      try {
         return (boolean)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Holds one resolved link, either its value or the LinkageError raised while resolving it, so a
    * result is computed once per slot.
    */
   private static final class CallLinkage {
      /**
       * Ten slots, 0 to 9, one for each helper in the enclosing class that resolves a link.
       */
      static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(10);
      final Object value;
      final LinkageError error;

      CallLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallLinkage keep(int slot, Object value, LinkageError error) {
         // Installs only into an empty slot; if another thread got there first its entry is kept
         // and returned, so every caller sees the same result.
         cells.compareAndSet(slot, null, new CallLinkage(value, error));
         return cells.get(slot);
      }

      Object get() {
         // Rethrows the stored error on every access, so a failed link never resolves later.
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Calls the bootstrap with (lookup, name, type) and checks that the result is a CallSite
       * whose target type equals the requested type in args[2].
       */
      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object built = bootstrap.invokeWithArguments(args);
            if (!(built instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)built).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return built;
            }
         } catch (Error error) {
            // Errors such as LinkageError pass through as they are; any other Throwable is wrapped
            // in BootstrapMethodError.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               Object value = bootstrap.invokeWithArguments(args);
               return MethodHandles.identity((Class<?>)args[2]).invoke(value);
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Returns a LinkageError cause directly; otherwise picks a matching error type, so
       * NoSuchMethodException becomes NoSuchMethodError and any other unmatched exception becomes
       * IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException failure) {
         if (failure.getCause() instanceof LinkageError) {
            return (LinkageError)failure.getCause();
         } else {
            IncompatibleClassChangeError replacement = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
               replacement = new IllegalAccessError(failure.getMessage());
            }

            if (failure instanceof NoSuchMethodException) {
               replacement = new NoSuchMethodError(failure.getMessage());
            }

            if (failure instanceof NoSuchFieldException) {
               replacement = new NoSuchFieldError(failure.getMessage());
            }

            // Keeps the underlying cause, or the reflective exception itself when it has none, so
            // the stack trace shows where resolution failed.
            replacement.initCause(failure.getCause() == null ? failure : failure.getCause());
            return replacement;
         }
      }

      /**
       * Same unchecked rethrow as the outer rethrow, used by the link helpers to pass target
       * failures through unchanged.
       */
      static <T extends Throwable> RuntimeException pass(Throwable problem) throws T {
         throw (T)problem;
      }
   }
}
