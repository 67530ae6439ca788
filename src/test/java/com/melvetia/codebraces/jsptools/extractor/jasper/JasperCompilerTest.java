/*
 * Tests JasperCompiler against a fresh copy of the test web app. execute takes a page path, a
 * class path string and the web app root, and returns a parse tree whose nodes kinds lists depth
 * first. The JSTL core taglib is found either in WEB-INF/lib or on the class path argument; with
 * neither, a page using it fails to parse. printNodes output is checked as text, and the hashcodes
 * in it are turned back into tags through getTag.
 */
package com.melvetia.codebraces.jsptools.extractor.jasper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.jasper.JasperException;
import org.apache.jasper.compiler.Node;
import org.apache.taglibs.standard.tag.rt.core.OutTag;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JasperCompilerTest {

    /**
     * JUnit creates this folder before each test and deletes it afterwards, so every test works on
     * its own copy.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Copies the test web app to a temporary folder, with the jstl jar in WEB-INF/lib if asked.
     */
    private String webapp(boolean jstlInWebInfLib) throws Exception {
        Path from = Paths.get(getClass().getResource("/webapp").toURI());
        Path to = temp.getRoot().toPath();
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk yields the root and each directory before its contents, so directories
            // exist before files are copied into them; REPLACE_EXISTING is needed because the root
            // resolves to the temporary folder itself.
            for (Path f : (Iterable<Path>) files::iterator) {
                Files.copy(f, to.resolve(from.relativize(f).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        if (jstlInWebInfLib) {
            Files.createDirectories(to.resolve("WEB-INF/lib"));
            Files.copy(Paths.get(jstlJar()), to.resolve("WEB-INF/lib/jstl.jar"));
        }
        return to.toString();
    }

    private static String jstlJar() throws Exception {
        // The jar or folder holding the JSTL core tags on the test class path.
        return new File(OutTag.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    /**
     * Each node as its class name and qname, depth first.
     */
    private static void kinds(Node.Nodes nodes, List<String> out) {
        // The null check ends the recursion where a node has no body.
        for (int i = 0; nodes != null && i < nodes.size(); i++) {
            Node n = nodes.getNode(i);
            out.add(n.getClass().getSimpleName() + " " + n.getQName());
            kinds(n.getBody(), out);
        }
    }

    @Test
    public void parsesPageWithTagFileJstlFromWebInfLib() throws Exception {
        Node.Root root = new JasperCompiler().execute("/pages/a.jsp", "", webapp(true));
        List<String> kinds = new ArrayList<String>();
        kinds(root.getBody(), kinds);
        // contains ignores order and extra nodes; comments, template text and EL expressions have
        // a null qname.
        for (String kind : new String[] {"TaglibDirective jsp:taglib", "Comment null", "IncludeDirective jsp:directive.include",
                "TemplateText null", "CustomTag t:box", "CustomTag c:out", "ELExpression null", "Scriptlet jsp:scriptlet"}) {
            assertTrue(kind + " in " + kinds, kinds.contains(kind));
        }
    }

    @Test
    public void parsesRelativeNameWithJstlOnClassPath() throws Exception {
        List<String> kinds = new ArrayList<String>();
        // A name without a leading slash, with JSTL passed as the class path instead of
        // WEB-INF/lib.
        kinds(new JasperCompiler().execute("pages/a.jsp", jstlJar(), webapp(false)).getBody(), kinds);
        assertTrue(kinds.toString(), kinds.contains("CustomTag c:out"));
    }

    @Test
    public void missingPageOrUnresolvedTaglibFails() throws Exception {
        String root = webapp(false);
        assertThrows(JasperException.class, () -> new JasperCompiler().execute("/pages/none.jsp", "", root));
        // a.jsp uses the JSTL core URI, which cannot be resolved when the jar is neither in
        // WEB-INF/lib nor on the class path.
        JasperException e = assertThrows(JasperException.class, () -> new JasperCompiler().execute("/pages/a.jsp", "", root));
        assertTrue(e.getMessage(), e.getMessage().contains("http://java.sun.com/jsp/jstl/core"));
    }

    private String render(String page) throws Exception {
        StringBuffer buf = new StringBuffer();
        // Always uses the web app with JSTL in WEB-INF/lib.
        JasperCompiler.printNodes(new JasperCompiler().execute(page, "", webapp(true)).getBody(), buf, 0);
        return buf.toString();
    }

    @Test
    public void rendersPageAsMarkedUpText() throws Exception {
        String text = render("/pages/b.jsp");
        Matcher m = Pattern.compile("hashcode='(-?\\d+)'").matcher(text);
        List<String> hashcodes = new ArrayList<String>();
        while (m.find()) {
            hashcodes.add(m.group(1));
        }
        // One hashcode for each of t:box, c:out and t:raw; they are read from the output rather
        // than fixed.
        assertEquals(3, hashcodes.size());
        // Taglib directives become @{...}@ markers, tags become prefix_localname elements, and
        // script text is split into scriptChunk parts around the EL expression.
        assertEquals("@{jsp:taglib.0.0}@\n@{jsp:taglib.0.2}@\n<!--  Note -->\n"
                + "<t_box hashcode='" + hashcodes.get(0) + "'>hi @{c_out hashcode='" + hashcodes.get(1) + "'}@</t_box>\n"
                + "<scriptWrap>\n<scriptChunk>var a = '</scriptChunk>\n#{name}\n<scriptChunk>'; script();</scriptChunk>\n</scriptWrap>\n"
                + "<t_raw hashcode='" + hashcodes.get(2) + "'>script: <scriptWrap>\n<scriptChunk>go();</script></scriptChunk>\n</t_raw>\n", text);
    }

    @Test
    public void getTagFindsEachRenderedTag() throws Exception {
        // Groups are prefix, local name and hashcode, so t_box maps back to t:box.
        Matcher m = Pattern.compile("(\\w+)_(\\w+) hashcode='(-?\\d+)'").matcher(render("/pages/b.jsp"));
        int found = 0;
        for (; m.find(); found++) {
            Node.CustomTag tag = JasperCompiler.getTag(m.group(3));
            assertEquals(m.group(1) + ":" + m.group(2), tag.getPrefix() + ":" + tag.getLocalName());
        }
        assertEquals(3, found);
        // No rendered tag has hashcode 0.
        assertNull(JasperCompiler.getTag("0"));
    }

    @Test
    public void unlistedNodeKindStopsRendering() throws Exception {
        // a.jsp parses without error in the first test, so the failure comes from printNodes
        // meeting a node kind it does not handle.
        AssertionError e = assertThrows(AssertionError.class, () -> render("/pages/a.jsp"));
        assertTrue(e.getMessage(), e.getMessage().startsWith("Unexpected type of node"));
    }
}
