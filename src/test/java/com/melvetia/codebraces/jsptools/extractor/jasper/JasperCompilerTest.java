package com.melvetia.codebraces.jsptools.extractor.jasper;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.apache.jasper.JasperException;
import org.apache.jasper.compiler.Node;
import org.apache.taglibs.standard.tag.rt.core.OutTag;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JasperCompilerTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Copies the test web app to a temporary folder, with the jstl jar in WEB-INF/lib if asked.
     */
    private String webapp(boolean jstlInWebInfLib) throws Exception {
        Path from = Paths.get(getClass().getResource("/webapp").toURI());
        Path to = temp.getRoot().toPath();
        try (Stream<Path> files = Files.walk(from)) {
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
        return new File(OutTag.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    /**
     * Each node as its class name and qname, depth first.
     */
    private static void kinds(Node.Nodes nodes, List<String> out) {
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
        for (String kind : new String[] {"TaglibDirective jsp:taglib", "Comment null", "IncludeDirective jsp:directive.include",
                "TemplateText null", "CustomTag t:box", "CustomTag c:out", "ELExpression null", "Scriptlet jsp:scriptlet"}) {
            assertTrue(kind + " in " + kinds, kinds.contains(kind));
        }
    }

    @Test
    public void parsesRelativeNameWithJstlOnClassPath() throws Exception {
        List<String> kinds = new ArrayList<String>();
        kinds(new JasperCompiler().execute("pages/a.jsp", jstlJar(), webapp(false)).getBody(), kinds);
        assertTrue(kinds.toString(), kinds.contains("CustomTag c:out"));
    }

    @Test
    public void missingPageOrUnresolvedTaglibFails() throws Exception {
        String root = webapp(false);
        assertThrows(JasperException.class, () -> new JasperCompiler().execute("/pages/none.jsp", "", root));
        JasperException e = assertThrows(JasperException.class, () -> new JasperCompiler().execute("/pages/a.jsp", "", root));
        assertTrue(e.getMessage(), e.getMessage().contains("http://java.sun.com/jsp/jstl/core"));
    }
}
