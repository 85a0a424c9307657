<html><body>
<p>Index page.</p>
<jsp:include page="page.jsp"/>
</body></html>
