<%@ taglib prefix="s" uri="/struts-tags" %>
<p>Select one statement to configure it.</p>
