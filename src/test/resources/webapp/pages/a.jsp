<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="t" tagdir="/WEB-INF/tags" %>
<%-- a comment --%>
<%@ include file="part.jspf" %>
<t:box title="x"><c:out value="a"/>${param.name}</t:box>
<% int i = 0; %>
