<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="t" tagdir="/WEB-INF/tags" %>
<%-- Note --%>
<t:box title="x">Hi <c:out value="a"/></t:box>
<script>var A = '${name}'; script();</script>
<t:raw>Script: <script>go();</script></t:raw>
