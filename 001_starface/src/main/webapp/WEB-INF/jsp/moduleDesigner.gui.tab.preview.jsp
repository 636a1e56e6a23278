<%@ taglib prefix="s" uri="/struts-tags" %>
<form method="post" action="gui.tab.preview.control.action">
  <input type="hidden" name="conversationId" value="${cid}">
  Language <s:select name="moduleDesigner.gui.tab.preview.language" list="moduleDesigner.gui.tab.languagesForm.localeList" listKey="language" listValue="displayLanguage"/>
  <button>Show</button>
</form>
<s:iterator value="moduleDesigner.gui.tab.preview.subForms" status="subForm">
  <s:include value="/WEB-INF/jsp/%{tilesTemplate}.jsp"/>
</s:iterator>
