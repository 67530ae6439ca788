<%@ attribute name="title" %>
<div title="${title}"><jsp:doBody/></div>
