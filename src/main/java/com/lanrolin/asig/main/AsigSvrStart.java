/*
 * Ties the gateway's background services to the servlet lifecycle. init starts the timer, socket
 * server and socket client managers in that order, and destroy stops them in the same order before
 * closing the log. The HTTP handler methods are empty, so requests get no body from this servlet.
 */
package com.lanrolin.asig.main;

import com.lanrolin.asig.common.AsigConstant;
import com.lanrolin.asig.common.MyLog;
import com.lanrolin.asig.socket.SocketCliManager;
import com.lanrolin.asig.socket.SocketSvrManager;
import com.lanrolin.asig.timer.TimerSvrManager;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AsigSvrStart extends HttpServlet implements Servlet {
    private static final long serialVersionUID = 1L;

    @Override
    public void destroy() {
        super.destroy();
        MyLog.getInstance().log(AsigConstant.LOG_MAIN, "AsigSvrStart destroy() begin...");
        
        TimerSvrManager.getInstance().stopAll();
        SocketSvrManager.getInstance().stopAll();
        SocketCliManager.getInstance().stopAll();
        MyLog.getInstance().log(AsigConstant.LOG_MAIN, "AsigSvrStart destroy() return.");
        // Closed last so the stop calls and the return message before it can still be logged.
        MyLog.getInstance().closeLog();
    }

    public void doDelete(HttpServletRequest request,
            HttpServletResponse response) {

    }

    public void doGet(HttpServletRequest request,
            HttpServletResponse response) {
        
    }

    public void doPost(HttpServletRequest request,
            HttpServletResponse response) {
        
    }

    public void doPut(HttpServletRequest request,
            HttpServletResponse response) {

    }

    @Override
    public String getServletInfo() {
        return super.getServletInfo();
    }

    @Override
    public void init() throws ServletException {
        super.init();
        MyLog.getInstance().log(AsigConstant.LOG_MAIN, "AsigSvrStart init() begin...");
        // One try covers all three starts, so an exception from an earlier manager skips the later
        // ones; it is printed and init still completes.
        try {
            TimerSvrManager.getInstance().startAll();
            SocketSvrManager.getInstance().startAll();
            SocketCliManager.getInstance().startAll();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        MyLog.getInstance().log(AsigConstant.LOG_MAIN, "AsigSvrStart init() return.");
    }

    @Override
    public String toString() {
        return super.toString();
    }

}
