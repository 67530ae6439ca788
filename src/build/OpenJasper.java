import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipFile;

/**
 * Build step, run by exec-maven-plugin before compiling: Jasper 6 declares Node, PageInfo,
 * ParserController and PageInfo's constructor package-private. This reads those class files out
 * of the jasper jar (first argument), sets ACC_PUBLIC on each class and on that constructor,
 * changes nothing else, and writes them under the output folder (second argument).
 */
public class OpenJasper {

    private static final String PACKAGE = "org/apache/jasper/compiler/";
    private static final int ACC_PUBLIC = 0x0001, ACC_PRIVATE = 0x0002, ACC_PROTECTED = 0x0004;

    public static void main(String[] args) throws Exception {
        try (ZipFile jar = new ZipFile(args[0])) {
            for (String name : new String[] {"Node", "PageInfo", "ParserController"}) {
                String entry = PACKAGE + name + ".class";
                byte[] bytes = jar.getInputStream(jar.getEntry(entry)).readAllBytes();
                String constructor = name.equals("PageInfo")
                        ? "<init>(L" + PACKAGE + "BeanRepository;Ljava/lang/String;)V" : null;
                open(ByteBuffer.wrap(bytes), constructor);
                Path out = Paths.get(args[1], entry);
                Files.createDirectories(out.getParent());
                Files.write(out, bytes);
            }
        }
    }

    /**
     * Walks the class file: magic and version, constant pool, class flags (set public), this,
     * super and interfaces, fields, then methods, where the one named name+descriptor is made
     * public.
     */
    private static void open(ByteBuffer b, String method) {
        b.position(8);
        String[] utf8 = new String[b.getShort() & 0xffff];
        for (int i = 1; i < utf8.length; i++) {
            int tag = b.get();
            if (tag == 1) {
                byte[] s = new byte[b.getShort() & 0xffff];
                b.get(s);
                utf8[i] = new String(s, StandardCharsets.UTF_8);
            } else if (tag == 5 || tag == 6) {
                // Long and double take two entries.
                skip(b, 8);
                i++;
            } else if (tag == 15) {
                skip(b, 3);
            } else if (tag == 7 || tag == 8 || tag == 16 || tag == 19 || tag == 20) {
                skip(b, 2);
            } else {
                skip(b, 4);
            }
        }
        b.putShort(b.position(), (short) (b.getShort() | ACC_PUBLIC));
        skip(b, 4);
        skip(b, 2 * (b.getShort() & 0xffff));
        members(b, utf8, null);
        members(b, utf8, method);
    }

    private static void members(ByteBuffer b, String[] utf8, String open) {
        for (int count = b.getShort() & 0xffff; count > 0; count--) {
            int flags = b.position();
            int access = b.getShort();
            String name = utf8[b.getShort() & 0xffff] + utf8[b.getShort() & 0xffff];
            if (name.equals(open)) {
                b.putShort(flags, (short) ((access & ~(ACC_PRIVATE | ACC_PROTECTED)) | ACC_PUBLIC));
            }
            for (int attributes = b.getShort() & 0xffff; attributes > 0; attributes--) {
                skip(b, 2);
                skip(b, b.getInt());
            }
        }
    }

    private static void skip(ByteBuffer b, int bytes) {
        b.position(b.position() + bytes);
    }
}
