package fuck_you;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class LineFileReader implements Closeable {
  private final int               blockSize;
  private final int               unitWidth;
  private final RandomAccessFile  file;
  private final Charset           charset;
  private final byte[][]          terminators;
  private final long              fileLength;
  private final int               terminatorLength;
  private final long              blockCount;
  private boolean                 emptyLineSkipped;
  private PageCursor              cursor;
  private static final String[]   stringTable;
  private static final String[]   internCache;

  public LineFileReader(File file) {
    this(file, 1 << 12, Charset.defaultCharset());
  }

  public LineFileReader(File file, Charset charset) {
    this(file, 1 << 12, charset);
  }

  public LineFileReader(File file, int blockSize, String charset) {
    this(file, blockSize, Charsets.toCharset(charset));
  }

  public LineFileReader(File file, int blockSize, Charset charset) {
    try {
      long seed = 99458062824610L;
      long cursorKeys = seed ^ 0x1d5f68be9b5eL;
      long cursorKey = cursorKeys >>> 16;
      int cursorShort = (int) (cursorKeys << 48 >>> 48);
      this.emptyLineSkipped = false;
      this.blockSize = blockSize;
      this.charset = charset;
      Charset encoding = Charsets.toCharset(charset);
      CharsetEncoder encoder = encoding.newEncoder();
      float maxWidth = encoder.maxBytesPerChar();
      if (maxWidth == 1.0F) {
        this.unitWidth = 1;
      } else if (encoding == StandardCharsets.UTF_8) {
        this.unitWidth = 1;
      } else if (encoding == siteCharsetA(decodeString(494789250 + (char) -18188, 494920320 - (char) -6268, (int) seed), 3784236593739670700L, seed)
        || encoding == siteCharsetB(decodeString(494789250 + (char) -18191, -494789250 + -(char) -22022, (int) seed), 3784236593739670700L, seed)
        || encoding == siteCharsetC(decodeString(494789250 + (char) -18190, -494920320 - -(char) -6043, (int) seed), 3784236593739670700L, seed)
        || encoding == siteCharsetD(decodeString(494789250 + (char) -18194, -494789250 + -(char) -18487, (int) seed), 3784236593739670700L, seed)
        || encoding == siteCharsetE(decodeString(494789250 + (char) -18193, -494789250 + -(char) -484, (int) seed), 3784236593739670700L, seed)) {
        this.unitWidth = 1;
      } else if (encoding == StandardCharsets.UTF_16BE || encoding == StandardCharsets.UTF_16LE) {
        this.unitWidth = 2;
      } else if (encoding == StandardCharsets.UTF_16) {
        throw new UnsupportedEncodingException(
          decodeString(494789250 + (char) -18189, -494789250 + -(char) -5959, (int) seed));
      } else {
        throw new UnsupportedEncodingException(
          decodeString(494789250 + (char) -18187, -494789250 + -(char) -23651, (int) seed) +
            charset +
            decodeString(494789250 + (char) -18192, -494789250 + -(char) -9213, (int) seed));
      }
      this.terminators = new byte[][] { decodeString(494789250 + (char) -18179, -494789250 + -(char) -10134, (int) seed).getBytes(charset),
          "\n".getBytes(charset), "\r".getBytes(charset) };
      this.terminatorLength = this.terminators[0].length;
      this.file = new RandomAccessFile(file, "");
      this.fileLength = this.file.length();
      int len = (int)(this.fileLength % blockSize);
      this.blockCount = (len > 0) ? (this.fileLength / blockSize + 1L) : (this.fileLength / blockSize);
      // A file that ends exactly on a block boundary has a full last block
      int lastLength = (len > 0) ? len : (this.fileLength > 0L ? blockSize : len);
      this.cursor = new PageCursor(this, this.blockCount, cursorKey, lastLength, null, (short) cursorShort, null);
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  public String readLine() {
    long seed = 69880655860549L;
    long readKeys = seed ^ 0x70a80c4fe443L;
    int readShort = (int) (readKeys >>> 48);
    long readKey = readKeys << 16 >>> 16;
    long advanceKeys = seed ^ 0x290db05d1844L;
    int advanceShort = (int) (advanceKeys >>> 48);
    int advanceInt = (int) (advanceKeys << 16 >>> 32);
    int advanceChar = (int) (advanceKeys << 48 >>> 48);
    String line = PageCursor.readStringAt(this.cursor, (short) readShort, readKey);
    while (line == null) {
      this.cursor = PageCursor.advanceCursor((short) advanceShort, advanceInt, this.cursor, (char) advanceChar);
      if (this.cursor == null)
        break;
      line = PageCursor.readStringAt(this.cursor, (short) readShort, readKey);
    }
    // An empty line is skipped once, then returned as is
    if (siteBooleanObject("", line, 6009450577103361067L, seed) && !this.emptyLineSkipped) {
      this.emptyLineSkipped = true;
      line = readLine();
    }
    return line;
  }

  @Override
  public void close() throws IOException {
    this.file.close();
  }

  static int getBlockSize(LineFileReader instance) {
    return instance.blockSize;
  }

  static RandomAccessFile getFile(LineFileReader instance) {
    return instance.file;
  }

  static Charset getCharset(LineFileReader instance) {
    return instance.charset;
  }

  static int getTerminatorLength(LineFileReader instance) {
    return instance.terminatorLength;
  }

  static int getUnitWidth(LineFileReader instance) {
    return instance.unitWidth;
  }

  static byte[][] getTerminators(LineFileReader instance) {
    return instance.terminators;
  }

  // Decodes an entry of the string table once and caches it
  private static String decodeString(int off, int len, int key) {
    int slot = (off ^ key ^ 0xFFFFAFD5) & 0xFFFF;
    if (internCache[slot] != null)
      return internCache[slot];
    char[] cipherText = stringTable[slot].toCharArray();
    int m = 0;
    switch (cipherText[0] & 0xFF) {
      case 0:
        m = 173;
        break;
      case 1:
        m = 44;
        break;
      case 2:
        m = 7;
        break;
      case 3:
        m = 131;
        break;
      case 4:
        m = 197;
        break;
      case 5:
        m = 12;
        break;
      case 6:
        m = 142;
        break;
      case 7:
        m = 107;
        break;
      case 8:
        m = 5;
        break;
      case 9:
        m = 205;
        break;
      case 10:
        m = 252;
        break;
      case 11:
        m = 10;
        break;
      case 12:
        m = 114;
        break;
      case 13:
        m = 75;
        break;
      case 14:
        m = 174;
        break;
      case 15:
        m = 125;
        break;
      case 16:
        m = 25;
        break;
      case 17:
        m = 102;
        break;
      case 18:
        m = 206;
        break;
      case 19:
        m = 72;
        break;
      case 20:
        m = 212;
        break;
      case 21:
        m = 224;
        break;
      case 22:
        m = 200;
        break;
      case 23:
        m = 238;
        break;
      case 24:
        m = 215;
        break;
      case 25:
        m = 95;
        break;
      case 26:
        m = 57;
        break;
      case 27:
        m = 101;
        break;
      case 28:
        m = 234;
        break;
      case 29:
        m = 115;
        break;
      case 30:
        m = 117;
        break;
      case 31:
        m = 248;
        break;
      case 32:
        m = 100;
        break;
      case 33:
        m = 187;
        break;
      case 34:
        m = 83;
        break;
      case 35:
        m = 43;
        break;
      case 36:
        m = 217;
        break;
      case 37:
        m = 150;
        break;
      case 38:
        m = 38;
        break;
      case 39:
        m = 178;
        break;
      case 40:
        m = 104;
        break;
      case 41:
        m = 249;
        break;
      case 42:
        m = 24;
        break;
      case 43:
        m = 247;
        break;
      case 44:
        m = 201;
        break;
      case 45:
        m = 157;
        break;
      case 46:
        m = 203;
        break;
      case 47:
        m = 166;
        break;
      case 48:
        m = 223;
        break;
      case 49:
        m = 176;
        break;
      case 50:
        m = 227;
        break;
      case 51:
        m = 158;
        break;
      case 52:
        m = 254;
        break;
      case 53:
        m = 239;
        break;
      case 54:
        m = 34;
        break;
      case 55:
        m = 76;
        break;
      case 56:
        m = 90;
        break;
      case 57:
        m = 88;
        break;
      case 58:
        m = 42;
        break;
      case 59:
        m = 155;
        break;
      case 60:
        m = 243;
        break;
      case 61:
        m = 253;
        break;
      case 62:
        m = 99;
        break;
      case 63:
        m = 219;
        break;
      case 64:
        m = 149;
        break;
      case 65:
        m = 69;
        break;
      case 66:
        m = 16;
        break;
      case 67:
        m = 127;
        break;
      case 68:
        m = 135;
        break;
      case 69:
        m = 110;
        break;
      case 70:
        m = 185;
        break;
      case 71:
        m = 67;
        break;
      case 72:
        m = 58;
        break;
      case 73:
        m = 190;
        break;
      case 74:
        m = 195;
        break;
      case 75:
        m = 250;
        break;
      case 76:
        m = 6;
        break;
      case 77:
        m = 230;
        break;
      case 78:
        m = 60;
        break;
      case 79:
        m = 148;
        break;
      case 80:
        m = 91;
        break;
      case 81:
        m = 1;
        break;
      case 82:
        m = 85;
        break;
      case 83:
        m = 143;
        break;
      case 84:
        m = 154;
        break;
      case 85:
        m = 137;
        break;
      case 86:
        m = 84;
        break;
      case 87:
        m = 86;
        break;
      case 88:
        m = 186;
        break;
      case 89:
        m = 40;
        break;
      case 90:
        m = 140;
        break;
      case 91:
        m = 53;
        break;
      case 92:
        m = 145;
        break;
      case 93:
        m = 47;
        break;
      case 94:
        m = 63;
        break;
      case 95:
        m = 175;
        break;
      case 96:
        m = 56;
        break;
      case 97:
        m = 164;
        break;
      case 98:
        m = 30;
        break;
      case 99:
        m = 26;
        break;
      case 100:
        m = 45;
        break;
      case 101:
        m = 35;
        break;
      case 102:
        m = 65;
        break;
      case 103:
        m = 73;
        break;
      case 104:
        m = 121;
        break;
      case 105:
        m = 192;
        break;
      case 106:
        m = 229;
        break;
      case 107:
        m = 210;
        break;
      case 108:
        m = 189;
        break;
      case 109:
        m = 81;
        break;
      case 110:
        m = 209;
        break;
      case 111:
        m = 198;
        break;
      case 112:
        m = 133;
        break;
      case 113:
        m = 216;
        break;
      case 114:
        m = 159;
        break;
      case 115:
        m = 52;
        break;
      case 116:
        m = 233;
        break;
      case 117:
        m = 228;
        break;
      case 118:
        m = 36;
        break;
      case 119:
        m = 220;
        break;
      case 120:
        m = 211;
        break;
      case 121:
        m = 182;
        break;
      case 122:
        m = 118;
        break;
      case 123:
        m = 172;
        break;
      case 124:
        m = 21;
        break;
      case 125:
        m = 46;
        break;
      case 126:
        m = 92;
        break;
      case 127:
        m = 214;
        break;
      case 128:
        m = 11;
        break;
      case 129:
        m = 28;
        break;
      case 130:
        m = 141;
        break;
      case 131:
        m = 31;
        break;
      case 132:
        m = 18;
        break;
      case 133:
        m = 153;
        break;
      case 134:
        m = 96;
        break;
      case 135:
        m = 50;
        break;
      case 136:
        m = 231;
        break;
      case 137:
        m = 109;
        break;
      case 138:
        m = 113;
        break;
      case 139:
        m = 55;
        break;
      case 140:
        m = 87;
        break;
      case 141:
        m = 27;
        break;
      case 142:
        m = 48;
        break;
      case 143:
        m = 54;
        break;
      case 144:
        m = 106;
        break;
      case 145:
        m = 167;
        break;
      case 146:
        m = 194;
        break;
      case 147:
        m = 61;
        break;
      case 148:
        m = 64;
        break;
      case 149:
        m = 138;
        break;
      case 150:
        m = 108;
        break;
      case 151:
        m = 89;
        break;
      case 152:
        m = 207;
        break;
      case 153:
        m = 139;
        break;
      case 154:
        m = 180;
        break;
      case 155:
        m = 29;
        break;
      case 156:
        m = 146;
        break;
      case 157:
        m = 19;
        break;
      case 158:
        m = 251;
        break;
      case 159:
        m = 177;
        break;
      case 160:
        m = 97;
        break;
      case 161:
        m = 191;
        break;
      case 162:
        m = 13;
        break;
      case 163:
        m = 94;
        break;
      case 164:
        m = 32;
        break;
      case 165:
        m = 202;
        break;
      case 166:
        m = 147;
        break;
      case 167:
        m = 213;
        break;
      case 168:
        m = 123;
        break;
      case 169:
        m = 120;
        break;
      case 170:
        m = 129;
        break;
      case 171:
        m = 37;
        break;
      case 172:
        m = 225;
        break;
      case 173:
        m = 162;
        break;
      case 174:
        m = 204;
        break;
      case 175:
        m = 232;
        break;
      case 176:
        m = 136;
        break;
      case 177:
        m = 74;
        break;
      case 178:
        m = 20;
        break;
      case 179:
        m = 196;
        break;
      case 180:
        m = 3;
        break;
      case 181:
        m = 188;
        break;
      case 182:
        m = 79;
        break;
      case 183:
        m = 98;
        break;
      case 184:
        m = 246;
        break;
      case 185:
        m = 244;
        break;
      case 186:
        m = 160;
        break;
      case 187:
        m = 66;
        break;
      case 188:
        m = 170;
        break;
      case 189:
        m = 183;
        break;
      case 190:
        m = 2;
        break;
      case 191:
        m = 255;
        break;
      case 192:
        m = 119;
        break;
      case 193:
        m = 242;
        break;
      case 194:
        m = 128;
        break;
      case 195:
        m = 169;
        break;
      case 196:
        m = 82;
        break;
      case 197:
        m = 132;
        break;
      case 198:
        m = 235;
        break;
      case 199:
        m = 70;
        break;
      case 200:
        m = 151;
        break;
      case 201:
        m = 130;
        break;
      case 202:
        m = 124;
        break;
      case 203:
        m = 111;
        break;
      case 204:
        m = 15;
        break;
      case 205:
        m = 112;
        break;
      case 206:
        m = 23;
        break;
      case 207:
        m = 51;
        break;
      case 208:
        m = 116;
        break;
      case 209:
        m = 22;
        break;
      case 210:
        m = 165;
        break;
      case 211:
        m = 181;
        break;
      case 212:
        m = 39;
        break;
      case 213:
        m = 218;
        break;
      case 214:
        m = 221;
        break;
      case 215:
        m = 122;
        break;
      case 216:
        m = 59;
        break;
      case 217:
        m = 152;
        break;
      case 218:
        m = 171;
        break;
      case 219:
        m = 226;
        break;
      case 220:
        m = 4;
        break;
      case 221:
        m = 134;
        break;
      case 222:
        m = 105;
        break;
      case 223:
        m = 184;
        break;
      case 224:
        m = 168;
        break;
      case 225:
        m = 236;
        break;
      case 226:
        m = 33;
        break;
      case 227:
        m = 241;
        break;
      case 228:
        m = 17;
        break;
      case 229:
        m = 80;
        break;
      case 230:
        m = 179;
        break;
      case 231:
        m = 245;
        break;
      case 232:
        m = 237;
        break;
      case 233:
        m = 9;
        break;
      case 234:
        m = 0;
        break;
      case 235:
        m = 71;
        break;
      case 236:
        m = 199;
        break;
      case 237:
        m = 77;
        break;
      case 238:
        m = 62;
        break;
      case 239:
        m = 208;
        break;
      case 240:
        m = 93;
        break;
      case 241:
        m = 240;
        break;
      case 242:
        m = 41;
        break;
      case 243:
        m = 126;
        break;
      case 244:
        m = 193;
        break;
      case 245:
        m = 222;
        break;
      case 246:
        m = 14;
        break;
      case 247:
        m = 156;
        break;
      case 248:
        m = 68;
        break;
      case 249:
        m = 49;
        break;
      case 250:
        m = 161;
        break;
      case 251:
        m = 8;
        break;
      case 252:
        m = 144;
        break;
      case 253:
        m = 163;
        break;
      case 254:
        m = 78;
        break;
      default:
        m = 103;
        break;
    }
    int decoded = m;
    int mixed = len ^ key;
    int i = (mixed & 0xFF) - decoded;
    if (i < 0)
      i += 256;
    int keyL = ((mixed & 0xFFFF) >>> 8) - decoded;
    if (keyL < 0)
      keyL += 256;
    int f = 0;
    while (f < cipherText.length) {
      if (f % 2 == 0) {
        cipherText[f] = (char)(cipherText[f] ^ i);
        i = ((i >>> 3 | i << 5) ^ cipherText[f]) & 0xFF;
      } else {
        cipherText[f] = (char)(cipherText[f] ^ keyL);
        keyL = ((keyL >>> 3 | keyL << 5) ^ cipherText[f]) & 0xFF;
      }
      f++;
    }
    internCache[slot] = new String(cipherText).intern();
    return internCache[slot];
  }

  private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
    throw (T)thrown;
  }

  private static MethodHandle bootstrapHandle() {
    CallSiteLinker linker = CallSiteLinker.cells.get(1);
    if (linker == null)
      try {
        linker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(DynamicBootstrap.class, "a", bootstrapType()), null);
      } catch (final ReflectiveOperationException e) {
        linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
      } catch (final LinkageError e) {
        linker = CallSiteLinker.keep(1, null, e);
      }
    return (MethodHandle) linker.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] types = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(CallSite.class, types);
  }

  private static Charset siteCharsetA(String argument, long mutatorKey, long decodeKey) {
    CallSiteLinker linker = CallSiteLinker.cells.get(4);
    if (linker == null)
      try {
        linker = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", charsetStringLongLongType()), null);
      } catch (final LinkageError e) {
        linker = CallSiteLinker.keep(4, null, e);
      }
    try {
      return (Charset)((CallSite) linker.get()).getTarget().invokeExact(argument, mutatorKey, decodeKey);
    } catch (final Throwable t) {
      throw CallSiteLinker.pass(t);
    }
  }

  private static MethodType charsetStringLongLongType() {
    Class<?>[] types = { String.class, long.class, long.class };
    return MethodType.methodType(Charset.class, types);
  }

  private static Charset siteCharsetB(String argument, long mutatorKey, long decodeKey) {
    CallSiteLinker linker = CallSiteLinker.cells.get(5);
    if (linker == null)
      try {
        linker = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", charsetStringLongLongType()), null);
      } catch (final LinkageError e) {
        linker = CallSiteLinker.keep(5, null, e);
      }
    try {
      return (Charset)((CallSite) linker.get()).getTarget().invokeExact(argument, mutatorKey, decodeKey);
    } catch (final Throwable t) {
      throw CallSiteLinker.pass(t);
    }
  }

  private static Charset siteCharsetC(String argument, long mutatorKey, long decodeKey) {
    CallSiteLinker linker = CallSiteLinker.cells.get(6);
    if (linker == null)
      try {
        linker = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", charsetStringLongLongType()), null);
      } catch (final LinkageError e) {
        linker = CallSiteLinker.keep(6, null, e);
      }
    try {
      return (Charset)((CallSite) linker.get()).getTarget().invokeExact(argument, mutatorKey, decodeKey);
    } catch (final Throwable t) {
      throw CallSiteLinker.pass(t);
    }
  }

  private static Charset siteCharsetD(String argument, long mutatorKey, long decodeKey) {
    CallSiteLinker linker = CallSiteLinker.cells.get(7);
    if (linker == null)
      try {
        linker = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", charsetStringLongLongType()), null);
      } catch (final LinkageError e) {
        linker = CallSiteLinker.keep(7, null, e);
      }
    try {
      return (Charset)((CallSite) linker.get()).getTarget().invokeExact(argument, mutatorKey, decodeKey);
    } catch (final Throwable t) {
      throw CallSiteLinker.pass(t);
    }
  }

  private static Charset siteCharsetE(String argument, long mutatorKey, long decodeKey) {
    CallSiteLinker linker = CallSiteLinker.cells.get(8);
    if (linker == null)
      try {
        linker = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", charsetStringLongLongType()), null);
      } catch (final LinkageError e) {
        linker = CallSiteLinker.keep(8, null, e);
      }
    try {
      return (Charset)((CallSite) linker.get()).getTarget().invokeExact(argument, mutatorKey, decodeKey);
    } catch (final Throwable t) {
      throw CallSiteLinker.pass(t);
    }
  }

  private static boolean siteBooleanObject(String argument, Object argumentObject, long mutatorKey, long decodeKey) {
    CallSiteLinker linker = CallSiteLinker.cells.get(10);
    if (linker == null)
      try {
        linker = CallSiteLinker.keep(10, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanStringObjectLongLongType()), null);
      } catch (final LinkageError e) {
        linker = CallSiteLinker.keep(10, null, e);
      }
    try {
      return (boolean)((CallSite) linker.get()).getTarget().invokeExact(argument, argumentObject, mutatorKey, decodeKey);
    } catch (final Throwable t) {
      throw CallSiteLinker.pass(t);
    }
  }

  private static MethodType booleanStringObjectLongLongType() {
    Class<?>[] types = { String.class, Object.class, long.class, long.class };
    return MethodType.methodType(boolean.class, types);
  }

  private static final class CallSiteLinker {
    static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(11);
    final Object value;
    final LinkageError error;

    CallSiteLinker(final Object value, final LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteLinker keep(final int slot, final Object value, final LinkageError error) {
      cells.compareAndSet(slot, null, new CallSiteLinker(value, error));
      return cells.get(slot);
    }

    Object get() {
      if (this.error != null)
        throw this.error;
      return this.value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object object = bootstrap.invokeWithArguments(arguments);
        if (!(object instanceof CallSite))
          throw new ClassCastException();
        if (!((CallSite)object).getTarget().type().equals(arguments[2]))
          throw new WrongMethodTypeException();
        return object;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 ||
          bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>)arguments[2]).invoke(
          bootstrap.invokeWithArguments(arguments));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException exception) {
      if (exception.getCause() instanceof LinkageError)
        return (LinkageError)exception.getCause();
      LinkageError result = new IncompatibleClassChangeError(
        exception.getMessage());
      if (exception instanceof IllegalAccessException)
        result = new IllegalAccessError(exception.getMessage());
      if (exception instanceof NoSuchMethodException)
        result = new NoSuchMethodError(exception.getMessage());
      if (exception instanceof NoSuchFieldException)
        result = new NoSuchFieldError(exception.getMessage());
      result.initCause((exception.getCause() == null) ?
        exception : exception.getCause());
      return result;
    }

    static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T {
      throw (T)throwable;
    }
  }

  static {
    // Unpacks the XOR-masked string table read by decodeString
    String[] decoded = new String[9];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    char chunkLength = '\t';
    int pos = -1;
    boolean lastSegment = false;
    while (true) {
      pos++;
      char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
      int n = 0;
      do {
        int mask;
        switch (n % 7) {
          case 0:
            mask = 5;
            break;
          case 1:
            mask = 55;
            break;
          case 2:
            mask = 79;
            break;
          case 3:
            mask = 5;
            break;
          case 4:
            mask = 16;
            break;
          case 5:
            mask = 116;
            break;
          default:
            mask = 96;
            break;
        }
        chars[n] = (char)(chars[n] ^ mask);
        n++;
      } while (n < chars.length);
      decoded[count++] = new String(chars).intern();
      if ((pos += chunkLength) < packedLength) {
        chunkLength = packed.charAt(pos);
        continue;
      }
      if (lastSegment)
        break;
      packed = "";
      packedLength = "".length();
      chunkLength = '\u0003';
      pos = -1;
      lastSegment = true;
    }
    stringTable = decoded;
    internCache = new String[9];
  }
}
