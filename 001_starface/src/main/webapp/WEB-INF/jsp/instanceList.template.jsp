<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<script src="${pageContext.request.contextPath}/manager.js"></script>
<div id="instanceList">
<s:actionerror/>
<form method="post" action="instanceList.control.action">
  Module <s:select name="instanceManager.moduleId" list="instanceManager.installedModules" listKey="key" listValue="value"
      headerKey="" headerValue="all modules"/>
  Search <s:textfield name="instanceManager.searchTerm"/>
  Sort by <s:select name="instanceManager.tableOrder.column"
      list="#{'instanceName':'Name', 'moduleName':'Module', 'state':'State', 'toggle':'Enabled'}"/>
  <s:select name="instanceManager.tableOrder.ascending" list="#{'true':'ascending', 'false':'descending'}"/>
  <button>Show</button>
  <table>
    <tr><th></th><th>Name</th><th>Module</th><th>State</th><th>Enabled</th><th></th></tr>
    <s:iterator value="instanceManager.pagedList.pageRows">
    <tr>
      <td><input type="checkbox" name="instanceManager.requestValues" value="<s:property value='instanceId'/>"></td>
      <td><s:property value="instanceName"/></td>
      <td><s:property value="moduleName"/></td>
      <td><s:if test="erroneous">erroneous</s:if><s:else>ok</s:else>
        <s:if test="!warnings.isEmpty()"><a href="javascript:show('instanceList.control!errors.action?instanceId=<s:property value='instanceId'/>')">warnings</a></s:if></td>
      <td><s:if test="disabled">disabled</s:if><s:else>enabled</s:else>
        <a href="javascript:callAndOpen('instanceList.control!toggleInstance.action?instanceManager.requestValues=<s:property value='instanceId'/>', 'instanceList.control.action')">
          <s:if test="disabled">enable</s:if><s:else>disable</s:else></a></td>
      <td><s:if test="editable"><a href="instanceConfig.control!initAction.action?instanceId=<s:property value='instanceId'/>">configure</a></s:if></td>
    </tr>
    </s:iterator>
  </table>
  Page <s:property value="instanceManager.pagedList.page"/> of <s:property value="instanceManager.pagedList.pageCount"/>
  <s:if test="instanceManager.pagedList.page > 1"><button name="instanceManager.pagedList.page" value="<s:property value='instanceManager.pagedList.page - 1'/>">previous</button></s:if>
  <s:if test="instanceManager.pagedList.page < instanceManager.pagedList.pageCount"><button name="instanceManager.pagedList.page" value="<s:property value='instanceManager.pagedList.page + 1'/>">next</button></s:if>
  <br>
  <input type="hidden" name="__multiselect_instanceManager.requestValues">
  <button formaction="instanceList.control!deleteInstance.action">Delete selected</button>
</form>
</div>
