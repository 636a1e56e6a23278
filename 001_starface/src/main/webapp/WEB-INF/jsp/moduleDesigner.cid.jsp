<%@ page import="de.galvimex.struts2.interceptors.ConversationInterceptor, org.apache.struts2.ActionContext" %><%
// every designer request names its conversation: the request attribute cid holds its id
ConversationInterceptor.Conversation conversation = ConversationInterceptor.currentConversation(ActionContext.getContext());
request.setAttribute("cid", conversation == null ? "" : conversation.getId());
%>