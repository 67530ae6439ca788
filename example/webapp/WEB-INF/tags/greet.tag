<%@ attribute name="name" %>
<h1>Hello, ${name}!</h1>
