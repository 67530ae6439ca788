<%@ taglib prefix="my" tagdir="/WEB-INF/tags" %>
<my:greet name="${param.user}"/>
<p>Page <my:greet name="reader">Welcome</my:greet></p>
<script>alert('${param.user}');</script>
