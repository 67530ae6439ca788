import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.jasper.compiler.Node;

import com.melvetia.codebraces.jsptools.extractor.jasper.JasperCompiler;

/**
 * Example: parses a page of a web app, prints it as printNodes renders it, then the tag behind
 * each hashcode in that text. Arguments: the web app's root and the page, e.g. /index.jsp.
 */
public class PrintJsp {

    public static void main(String[] args) throws Exception {
        Node.Root root = new JasperCompiler().execute(args[1], null, new File(args[0]).getAbsolutePath());
        StringBuffer buf = new StringBuffer();
        JasperCompiler.printNodes(root.getBody(), buf, 0);
        System.out.println(buf);

        Matcher m = Pattern.compile("hashcode='(-?\\d+)'").matcher(buf);
        while (m.find()) {
            Node.CustomTag tag = JasperCompiler.getTag(m.group(1));
            System.out.println(m.group(1) + " is " + tag.getPrefix() + ":" + tag.getLocalName());
        }
    }
}
