<%@ tag body-content="tagdependent" %>
<jsp:doBody/>
