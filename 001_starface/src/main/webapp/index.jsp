<% response.sendRedirect(request.getContextPath() + "/admin/module/manager/moduleList.control.action"); %>
