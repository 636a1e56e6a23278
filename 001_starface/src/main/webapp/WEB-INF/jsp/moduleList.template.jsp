<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<script src="${pageContext.request.contextPath}/manager.js"></script>
<div id="moduleList">
<s:actionerror/>
<form method="post" action="moduleList.control.action">
  Search <s:textfield name="moduleManager.searchTerm"/>
  Sort by <s:select name="moduleManager.tableOrder.column"
      list="#{'moduleName':'Name', 'moduleVendor':'Vendor', 'moduleVersion':'Version', 'state':'State', 'license':'Licence', 'protected':'Protected'}"/>
  <s:select name="moduleManager.tableOrder.ascending" list="#{'true':'ascending', 'false':'descending'}"/>
  <button>Show</button>
  <table>
    <tr><th></th><th>Name</th><th>Vendor</th><th>Version</th><th>Licence</th><th>State</th><th>Protected</th><th></th></tr>
    <s:iterator value="moduleManager.pagedList.pageRows">
    <tr>
      <td><input type="checkbox" name="moduleManager.requestValues" value="<s:property value='moduleId'/>"></td>
      <td><s:property value="moduleName"/></td>
      <td><s:property value="moduleVendor"/></td>
      <td><s:property value="moduleVersion"/></td>
      <td><s:property value="licenseState"/> <a href="javascript:show('moduleList.control!availableLicenses.action?moduleId=<s:property value='moduleId'/>')">licences</a></td>
      <td><s:if test="erroneous">erroneous</s:if><s:else>ok</s:else>
        <s:if test="!warnings.isEmpty()"><a href="javascript:show('moduleList.control!errors.action?moduleId=<s:property value='moduleId'/>')">warnings</a></s:if></td>
      <td><s:if test="locked">locked
            <a href="javascript:callAndOpen('moduleList.control!enterPassword.action?moduleId=<s:property value='moduleId'/>&amp;downloadKey=' + encodeURIComponent(prompt('Password')), 'moduleList.control.action')">unlock</a></s:if>
          <s:elseif test="needsPassword">unlocked
            <a href="javascript:callAndOpen('moduleList.control!lockModule.action?moduleId=<s:property value='moduleId'/>', 'moduleList.control.action')">lock</a></s:elseif></td>
      <td><a href="instanceList.control.action?instanceManager.moduleId=<s:property value='moduleId'/>">instances</a>
        <a href="instanceConfig.control!newInstanceAction.action?instanceId=<s:property value='moduleId'/>">new instance</a>
        <s:if test="!locked">
          <a href="javascript:download('moduleList.control!downloadModule.action?moduleId=<s:property value='moduleId'/>', '${pageContext.request.contextPath}')">download</a>
          <a href="../designer/control!editModule.action?moduleId=<s:property value='moduleId'/>&amp;modulePass=<s:property value='password'/>">edit</a>
        </s:if></td>
    </tr>
    </s:iterator>
  </table>
  Page <s:property value="moduleManager.pagedList.page"/> of <s:property value="moduleManager.pagedList.pageCount"/>
  <s:if test="moduleManager.pagedList.page > 1"><button name="moduleManager.pagedList.page" value="<s:property value='moduleManager.pagedList.page - 1'/>">previous</button></s:if>
  <s:if test="moduleManager.pagedList.page < moduleManager.pagedList.pageCount"><button name="moduleManager.pagedList.page" value="<s:property value='moduleManager.pagedList.page + 1'/>">next</button></s:if>
  <br>
  <input type="hidden" name="__multiselect_moduleManager.requestValues">
  <button formaction="moduleList.control!deleteModule.action">Delete selected</button>
  <button formaction="moduleList.control!cloneModule.action">Clone selected</button>
</form>
</div>
