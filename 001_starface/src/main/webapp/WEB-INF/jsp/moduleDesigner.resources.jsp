<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<s:include value="/WEB-INF/jsp/moduleDesigner.shell.jsp"/>
<s:fielderror/>
<h2>Resources</h2>
<ul>
<s:iterator value="moduleDesigner.resources.resourceList.resources">
  <li><s:if test="id == moduleDesigner.resources.resource.resource.id">* </s:if><a href="resources.control!selectResource.action?conversationId=${cid}&amp;resourceId=<s:property value='id'/>"><s:property value="name"/></a>
    <a href="resources.control!removeResource.action?conversationId=${cid}&amp;resourceId=<s:property value='id'/>">delete</a></li>
</s:iterator>
</ul>
<form method="post" action="resources.upload.control!createNewResource.action" enctype="multipart/form-data">
  <input type="hidden" name="conversationId" value="${cid}">
  New resource <input type="file" name="moduleDesigner.resources.uploadForm.uploadFile"> <button>Upload</button>
</form>
<s:if test="moduleDesigner.resources.anyResourceSelected">
<h3><s:property value="moduleDesigner.resources.resource.name"/></h3>
<form method="post" action="resources.upload.control!updateResource.action" enctype="multipart/form-data">
  <input type="hidden" name="conversationId" value="${cid}">
  Replace the file <input type="file" name="moduleDesigner.resources.uploadForm.uploadFile"> <button>Upload</button>
</form>
<s:include value="/WEB-INF/jsp/%{moduleDesigner.resources.resource.tabList.activeTab.tilesDefName}.jsp"/>
</s:if>
</body>
</html>
