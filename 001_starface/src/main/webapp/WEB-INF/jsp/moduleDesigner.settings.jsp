<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="s" uri="/struts-tags" %>
<s:include value="/WEB-INF/jsp/moduleDesigner.shell.jsp"/>
<s:set var="ep" value="moduleDesigner.settings.entryPointForm"/>
<s:fielderror/>
<form id="settings" method="post" action="settings.control.action">
  <input type="hidden" name="conversationId" value="${cid}">
  <p>Name <s:textfield name="moduleDesigner.settings.moduleName"/></p>
  <p>Vendor <s:textfield name="moduleDesigner.settings.moduleVendor"/></p>
  <p>Short description <s:textfield name="moduleDesigner.settings.moduleShortDescription"/></p>
  <p>Description <s:textarea name="moduleDesigner.settings.moduleDescription"/></p>
  <p><s:checkbox name="moduleDesigner.settings.usePassword" submitUnchecked="true"/> password protected, password
    <s:password name="moduleDesigner.settings.modulePassword" showPassword="true"/></p>
  <p>Version <s:property value="moduleDesigner.settings.moduleVersion"/>, created <s:date name="moduleDesigner.settings.moduleCreateTime"/>
    with <s:property value="moduleDesigner.settings.createdWithVersion"/>, changed <s:date name="moduleDesigner.settings.moduleLastChangeTime"/></p>
  <button>Apply</button>
</form>
<form method="post" action="settings.control!selectModuleType.action">
  <input type="hidden" name="conversationId" value="${cid}">
  Module type <s:select name="moduleType" list="#ep.moduleTypes" listKey="name" listValue="getText(resourceKey)" value="#ep.moduleType.name"/>
  <button>Change</button>
</form>
<s:if test="hasActionMessages()">
<form method="post" action="settings.control!confirmedModuleTypeChange.action">
  <input type="hidden" name="conversationId" value="${cid}">
  <button>Change the type to <s:property value="#ep.selectedModuleType"/></button>
</form>
</s:if>
<h2>Entry points</h2>
<p>The names are applied with the settings above.</p>
<s:set var="functions" value="moduleDesigner.settings.moduleFunctions"/>
<h3>Call stages</h3>
<s:iterator value="#ep.kernelEntrypoints" status="e">
<form method="post" action="settings.control!selectEntrypointType.action">
  <input type="hidden" name="conversationId" value="${cid}"><input type="hidden" name="selectedEntryPointId" value="<s:property value='id'/>">
  Name <input form="settings" name="moduleDesigner.settings.entryPointForm.kernelEntrypoints[<s:property value='#e.index'/>].name" value="<s:property value='name'/>">
  stage <s:select name="selectedEntryPointType" list="#ep.agiEntryPointTypes" listKey="name" listValue="getText(resourceKey)" value="stage.name"/> <button>Set</button>
  function <s:select name="selectedFunctionId" list="#functions" listKey="key" listValue="value" headerKey="-1" headerValue="---" value="referencedFunctionId"/>
  <button formaction="settings.control!selectEntrypointFunction.action">Set</button>
  <button formaction="settings.control!deleteEntryPoint.action">Delete</button>
</form>
</s:iterator>
<a href="settings.control!addKernelEntrypoint.action?conversationId=${cid}">Add a call stage entry point</a>
<h3>Services</h3>
<s:iterator value="#ep.serviceEntrypoints" status="e">
<form method="post" action="settings.control!selectEntrypointService.action">
  <input type="hidden" name="conversationId" value="${cid}"><input type="hidden" name="selectedEntryPointId" value="<s:property value='id'/>">
  Name <input form="settings" name="moduleDesigner.settings.entryPointForm.serviceEntrypoints[<s:property value='#e.index'/>].name" value="<s:property value='name'/>">
  scope <s:select name="selectedServiceScope" list="#ep.serviceTypes" listKey="name" listValue="name" value="serviceScope.name"/> <button>Set</button>
  function <s:select name="selectedFunctionId" list="#functions" listKey="key" listValue="value" headerKey="-1" headerValue="---" value="referencedFunctionId"/>
  <button formaction="settings.control!selectEntrypointFunction.action">Set</button>
  <button formaction="settings.control!deleteEntryPoint.action">Delete</button>
</form>
</s:iterator>
<a href="settings.control!addServiceEntrypoint.action?conversationId=${cid}">Add a service entry point</a>
<h3>Life cycle</h3>
<s:iterator value="#ep.lifeCycleEntryPoints" status="e">
<form method="post" action="settings.control!selectEntrypointLifeCycle.action">
  <input type="hidden" name="conversationId" value="${cid}"><input type="hidden" name="selectedEntryPointId" value="<s:property value='id'/>">
  Name <input form="settings" name="moduleDesigner.settings.entryPointForm.lifeCycleEntryPoints[<s:property value='#e.index'/>].name" value="<s:property value='name'/>">
  stage <s:select name="selectedServiceScope" list="#ep.lifeCycleTypes" listKey="name" listValue="name" value="stage.name"/> <button>Set</button>
  function <s:select name="selectedFunctionId" list="#functions" listKey="key" listValue="value" headerKey="-1" headerValue="---" value="referencedFunctionId"/>
  <button formaction="settings.control!selectEntrypointFunction.action">Set</button>
  <button formaction="settings.control!deleteEntryPoint.action">Delete</button>
</form>
</s:iterator>
<a href="settings.control!addLifeCycleEntrypoint.action?conversationId=${cid}">Add a life cycle entry point</a>
<s:if test="#ep.showRpcEntrypoints">
<h3>RPC</h3>
<s:iterator value="#ep.rpcEntrypoints" status="e">
<form method="post" action="settings.control!selectEntrypointFunction.action">
  <input type="hidden" name="conversationId" value="${cid}"><input type="hidden" name="selectedEntryPointId" value="<s:property value='id'/>">
  Name <input form="settings" name="moduleDesigner.settings.entryPointForm.rpcEntrypoints[<s:property value='#e.index'/>].name" value="<s:property value='name'/>">
  <select form="settings" name="moduleDesigner.settings.entryPointForm.rpcEntrypoints[<s:property value='#e.index'/>].type">
    <s:iterator value="{'XMLRPC_auth', 'XMLRPC_noauth'}"><option <s:if test="top == type.name">selected</s:if>><s:property/></option></s:iterator>
  </select>
  function <s:select name="selectedFunctionId" list="#functions" listKey="key" listValue="value" headerKey="-1" headerValue="---" value="referencedFunctionId"/>
  <button>Set</button>
  <button formaction="settings.control!deleteEntryPoint.action">Delete</button>
</form>
</s:iterator>
<a href="settings.control!addRpcEntrypoint.action?conversationId=${cid}">Add an RPC entry point</a>
</s:if>
</body>
</html>
