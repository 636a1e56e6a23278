<%@ taglib prefix="s" uri="/struts-tags" %>
<p>Select one component to configure it.</p>
