<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<s:include value="/WEB-INF/jsp/moduleDesigner.shell.jsp"/>
<s:fielderror/>
<h2>Languages</h2>
<p>Default language <s:select id="defaultLanguage" name="defaultLanguage" list="moduleDesigner.languageForm.localeList" listKey="language" listValue="displayLanguage" value="moduleDesigner.languageForm.defaultLanguage"/>
  <a href="javascript:json('language.ajaxControl!defaultLanguage.action?conversationId=${cid}&amp;defaultLanguage=' + document.getElementById('defaultLanguage').value, null, function () { location.href = 'language.control.action?conversationId=${cid}'; })">Set</a></p>
<p><a href="javascript:download('language.ajaxControl!exportFile.action?conversationId=${cid}', '${pageContext.request.contextPath}')">Export the translations</a></p>
<form method="post" action="language.control!importFile.action" enctype="multipart/form-data">
  <input type="hidden" name="conversationId" value="${cid}">
  Import translations (.properties or .zip) <input type="file" name="moduleDesigner.languageForm.uploadForm.uploadFile"> <button>Import</button>
</form>
<s:iterator value="moduleDesigner.languageForm.inputGUITabs">
  <h3><s:property value="name"/></h3>
  <s:iterator value="resourceKeys"><p><s:property value="key"/>: <s:iterator value="entries"><s:property value="key"/>=<s:property value="value"/> </s:iterator></p></s:iterator>
  <s:iterator value="children"><s:iterator value="resourceKeys"><p><s:property value="key"/>: <s:iterator value="entries"><s:property value="key"/>=<s:property value="value"/> </s:iterator></p></s:iterator></s:iterator>
</s:iterator>
</body>
</html>
