/*
 * Keeps one TCP link on a non-blocking SocketChannel, either dialed out by connection() or taken
 * over from an accepted channel by start(), and serves it from a background thread whose run()
 * loop waits on a Selector in rounds of at most 500 ms. Bytes read are appended to recvBuffer and
 * to a text copy in strBuffer. The loop strips registration and heartbeat frames out of both, then
 * hands the rest to dealMsg. Callers read through rcvStrMsg, rcvByteMsg or receive, and write
 * through sendMsg directly or through putSendMsg, whose queue the loop flushes when idle and
 * logged in. The state (0 idle, 1 connecting, 2 logged in, 3 disconnected) changes under
 * stateLock, and most changes signal stateEvent.
 */
package com.lanrolin.asig.socket;

import com.lanrolin.ccatstep.common.RtsEvent;
import com.lanrolin.ccatstep.common.RtsTimer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * socket、封装一些基本操作.
 */
public class SocketConnection
    implements Runnable
{

    /**
     * Bit flags for log(): LOG_MAIN goes to info and LOG_CONNECT_ERR to error; any value with
     * neither bit, LOG_DEBUG included, goes to debug.
     */
    protected static final int   LOG_MAIN          = 0x01;
    protected static final int   LOG_CONNECT_ERR   = 0x02;
    protected static final int   LOG_DEBUG         = 0x80;

    /**
     * Can be replaced through setLog; every log() call writes through whichever logger is set at
     * that moment.
     */
    private Logger     logger = Logger.getLogger("lanrolin.asig.socket.SocketConnection");
    /**
     * Empty until set. If it is still empty when the thread starts, run() fills it with the local
     * <--> remote description.
     */
    private String     name              = "";
    private String     group             = "";
    /**
     * Filled in by run() from the socket's local address when the thread starts, for both dialed
     * and accepted links.
     */
    private String     localHost         = "";
    private int        localPort         = 0;
    /**
     * Must be non-empty, and remotePort above 0, before connection() will try to dial.
     */
    private String     remoteIp          = "";
    private int        remotePort        = 0;
    //Register
    private String     registerString     = null;
    /**
     * Text of the last registration frame that run() matched, available to a stricter check
     * through getRegisterFactString.
     */
    private String     registerFactString = null;
    /**
     * Sent by an accepted side once onRegister accepts a registration; a dialing side searches
     * received data for it to move the state to 2.
     */
    private String     registerOkString = null;
    /**
     * Sent by an accepted side when verifyRegisterMsg refuses. A side that receives it goes to
     * state 3 and ends its thread.
     */
    private String     registerFailString = null;
    /**
     * The last registerOkString or registerFailString match taken out of the receive buffer.
     */
    private String     registerReplyString   = null;

    /**
     * Sent every heartBeatTime ms while logged in. When heartBeatTime is 0 or less, a received
     * copy is answered with heartBeatOkString instead.
     */
    private String     heartBeatString   = null;
    /**
     * Reply to a heartbeat. With heartBeatTime above 0, receiving no copy within 3 * heartBeatTime
     * ms ends the connection.
     */
    private String     heartBeatOkString = null;
    /**
     * Milliseconds, compared with differences of System.currentTimeMillis in run(). It is only
     * checked on idle select rounds, so timing follows the 500 ms select wait.
     */
    private int        heartBeatTime     = 0;        //心跳间隔，0为不需要，
    /**
     * Measured against lastRecvTime, which only readFromSocket and the thread start refresh;
     * checked only while in state 2.
     */
    private int        maxTimeOfNoMsg    = 0;        //无数据超时时间,0为不需要
    /**
     * getKeepTime treats an endTime of 0 as a link still open and counts up to now.
     */
    private long       startTime         = 0;        //连接开始时间
    private long       endTime           = 0;        //连接断开时间
    /**
     * Decides whether beginRun may declare login at once and whether onRegister answers a
     * registration.
     */
    private int        connectType       = 0;        //1,由客户端发起,2,由服务端accept
    /**
     * Its position is the count of bytes held, with the data at indexes 0 to position-1. Every
     * method that writes it keeps this rule. When space runs out it grows by copying into a larger
     * buffer.
     */
    private ByteBuffer      recvBuffer        = ByteBuffer.allocate(0); //接收byte缓冲区
    /**
     * Receives the same bytes as text but is emptied separately: rcvStrMsg drains it without
     * touching recvBuffer, and dealMsg clears recvBuffer without draining it.
     */
    private StringBuffer    strBuffer         = new StringBuffer();     //接收string缓冲区
    /**
     * Both timestamps are reset when the thread starts, so their timeouts count from then until
     * the first data or heartbeat reply.
     */
    private long            lastRecvTime      = 0;        //最后一次收到消息的时间
    private long            lastHeartBeatOkTime  = 0;     //最后一次收到心跳的时间
    /**
     * Guards recvBuffer and strBuffer. run() takes it inside the object monitor around each read
     * and its frame matching.
     */
    private Object          bufferLock        = new Object();
    /**
     * Queue filled by putSendMsg. Its position is the number of queued bytes, and onIdle sends and
     * empties it.
     */
    private ByteBuffer      sendBuffer        = ByteBuffer.allocate(0);          //要发送的byte缓冲区
    private Object          sendLock          = new Object();
    /**
     * Values 0 to 3 as listed on connection(). It is written only under stateLock.
     */
    private int             state             = 0;        //当前状态 0, 未和Server建立连接
    /**
     * Asks the thread to leave its loop. run() reads it after each select round, and onClose
     * clears it again. It is written only under stateLock.
     */
    protected boolean       prepareExit       = false;    //是否准备退出

    private Object          stateLock         = new Object();//和状态有关的同步对象

    protected SocketChannel socket            = null;     //socket 
    /**
     * Guards socket and selector. sendMsg holds it for its whole write loop, so reads and writes
     * on the channel never overlap.
     */
    private Object  socketLock                = new Object(); //如果要同时使用socketLock和stateLock，必须先使用stateLock，后使用socketLock
    /**
     * Opened by beginRun. run() replaces it with a fresh one once a dial completes.
     */
    private Selector        selector          = null;
    /**
     * The thread running run(). isThreadAlive checks it before any new start.
     */
    private Thread          thread            = null;     //线程
    /**
     * Serializes open, close, start, stop, connection and every receive method. A receive waiting
     * for data holds it, so close() waits until that wait ends.
     */
    private Object          connLock          = new Object();
    /**
     * Signalled on state and prepareExit changes. connection() and stop() wait on it between their
     * polls of the state.
     */
    private RtsEvent        stateEvent        = new RtsEvent();
    /**
     * Signalled by readFromSocket after new bytes arrive. rcvStrMsg and rcvByteMsg wait on it when
     * their buffer is empty.
     */
    private RtsEvent        recvEvent         = new RtsEvent();
    /**
     * Signalled when a permit is handed back; waitEventForSyncOpt waits on it between tries.
     */
    private RtsEvent        optEvent          = new RtsEvent();
    /**
     * Permits left for executeOpt. With maxOptCount at 1, only one executeOpt sends at a time.
     */
    private int             availableOptCount = 1;         //可操作消息数
    private int             maxOptCount       = 1;         //最大可操作消息数，
    private Object          optLock           = new Object(); //操作同步锁
    /**
     * Only the exact value regexMode changes behaviour: fetchMatchingContentFromBuffer then treats
     * the pattern as a regular expression. Any other value, hexMode included, uses a plain byte
     * search.
     */
    private String          expressionMode    = "original"; //original,hexMode,regexMode
    
    public SocketConnection(){
        // The remote address is left unset, so connection() returns -1 until setRemoteIp and
        // setRemotePort are called.
        this.startTime = new Date().getTime();
        this.endTime   = 0;
    }
    
    /**
     * 构造函数
     * @param strRemoteAddress 要连接的主机名或IP
     * @param nRemotePort 要连接的端口号
     */
    public SocketConnection(String strRemoteAddress, int nRemotePort)
    {
        this.startTime = new Date().getTime();
        this.endTime   = 0;
        setRemoteIp(strRemoteAddress);
        setRemotePort(nRemotePort);
    }

    /**
     * 建立socket连接，失败时关闭相关资源
     */
    protected boolean open()
    {
        // connection() returns 2 only when login was reached. Every other result, including 0
        // after a timed-out attempt, is cleaned up by stop() and reported as false.
        synchronized (connLock){
            int iRet = 0;
            if ( (iRet = connection()) != 2)
            {//建立socket连接失败
                stop();
                return false;
            }
            return true;
        }        
    }

    /**
     * 关闭socket相关句柄和资源
     */
    public int close()
    {
        // Holding connLock means this waits for any receive() or rcvStrMsg call still in its wait
        // to return first.
        synchronized (connLock){
            int ret = stop();
            return ret;
        }
    }

    /**
     * For sockets taken from accept; socket must already be set. Any failure of beginRun is
     * reported as -3 and success as 0. Resetting startTime makes getKeepTime count from here.
     */
    protected int start()
    {
        // prepareExit is not cleared here. If a stop() with no running thread left it set,
        // beginRun refuses and this returns -3.
        synchronized (connLock){
            this.startTime = new Date().getTime();
            this.endTime   = 0;
            int ret = 0;
            this.connectType = 2;
            if ( (ret = beginRun()) < 0)
            {
                return -3;
            }
            return ret;
        }
    }

    /**
     * 通知连接线程退出，最多等待30秒，然后关闭selector和socket
     * @return 0
     */
    protected int stop()
    {
        int state = -1;
        synchronized (connLock){
            synchronized(stateLock){
                // The thread sees this flag only after its current select returns, which takes up
                // to 500 ms.
                this.prepareExit = true;
                logger.debug("connect thread prepareExit by stop()!");
                this.stateEvent.setEvent();
            }
            long startTime = new Date().getTime();
            // Polls every 500 ms until the thread has died. The thread's onClose puts the state
            // back to 0, so a nonzero state afterwards means it did not finish within 30 s.
            while ((new Date().getTime() - startTime) < 30000)
            {//30秒过后就不等待了
                synchronized(stateLock){
                    state = this.state;
                }
                if (isThreadAlive() == false){//线程已经不在了
                    break;
                }
                this.stateEvent.waitEvent(500);
            }
            if (state != 0)
            {
                log(LOG_CONNECT_ERR,"stop() fail!because state = "+state+".");
            }
            if (isThreadAlive())
            {
                log(LOG_CONNECT_ERR,"stop() fail!because thread is alive.");
            }
            // Closes whatever is still open. This also covers a channel that connection() opened
            // when no thread was ever started for it.
            synchronized(socketLock){
                if (this.socket != null)
                {
                    if (this.selector != null){
                        try{
                            this.selector.close();
                        }catch (IOException ioe){
                            ioe.printStackTrace();
                        }catch (Exception e){
                            e.printStackTrace();                          
                        }
                        this.selector = null;
                    }
                    try{
                        this.socket.close();
                    }catch (IOException ioe){
                        ioe.printStackTrace();
                    }catch (Exception e){
                        e.printStackTrace();                          
                    }
                    this.socket = null;
                }
            }
            return 0;
        }
    }

    
    /**
     * 开始联接....
     * 连接成功，会调用onConnected
     * @return 当前状态
     *           1, 连接中，连接失败
     *           2，连接成功
     *           3，连接断开
     */
    public int connection(){
        // Returns -1 when remoteIp or remotePort is unset. Returns -2 when a thread is running,
        // the state is not 0 or the channel cannot be opened or connected (it is then closed and
        // the state is 0 again), and -3 when the thread cannot be started. Otherwise it returns
        // the state reached after waiting: normally 2, or 0 once a failed attempt has been
        // cleaned up.
        synchronized (connLock){
            if ((this.remoteIp == null || this.remoteIp.equals("")) || this.remotePort <= 0)
            {//没有设置连接参数
                return -1;  //ip和端口号错误
            }
            if (isThreadAlive())
            {//线程已经存在，在其他地方已经开始连接，不需要再连接
                log(LOG_DEBUG,"connection "+this.remoteIp+":"+this.remotePort + " failed.because isAlive.");
                return -2; //状态错误
            }
            synchronized (stateLock){
                if (this.state != 0)
                {//状态不是未连接，不需要重新进行连接。
                    log(LOG_DEBUG,"connection "+this.remoteIp+":"+this.remotePort + " failed.because state("+state+") != 0.");
                    return -2; //目前状态已经在连接或者已经连接
                }
                // State 1 and a cleared prepareExit are set before the channel opens, so a second
                // caller is turned away by the state check while this one is still dialing.
                this.state = 1;
                this.prepareExit = false;
                this.stateEvent.setEvent();
            }
            this.startTime = new Date().getTime();
            this.endTime   = 0;
            this.connectType = 1;
            // The host name is resolved here. An unresolved name makes connect throw, which lands
            // in the catch blocks below.
            InetSocketAddress address = new InetSocketAddress(this.remoteIp, this.remotePort);
            try{
                synchronized(socketLock){
                    this.socket = SocketChannel.open();
                    // In non-blocking mode connect returns at once. Unless it completes
                    // immediately, the thread finishes it when OP_CONNECT fires.
                    this.socket.configureBlocking(false);
                    this.socket.connect(address);
                }
            }catch (IOException ioe){
                log(LOG_DEBUG,ioe,"connection "+this.remoteIp+":"+this.remotePort + " failed.");
                // With the state back at 0, stop() only closes the channel and logs no state
                // error.
                synchronized (stateLock){ this.state = 0; }
                stop();
                return -2;
            }catch (Exception e){
                log(LOG_DEBUG,e,"connection "+this.remoteIp+":"+this.remotePort + " failed.");
                synchronized (stateLock){ this.state = 0; }
                stop();
                return -2;
            }
        }
        // beginRun runs outside connLock. The wait below holds no lock except for the short state
        // reads.
        int ret = 0;
        // beginRun sets the state to 1 again and starts run(), which registers the channel with
        // the selector.
        if ( (ret = beginRun()) < 0)
        {
            synchronized (stateLock){
                this.state = 0;
            }
            log(LOG_DEBUG,"connection "+this.remoteIp+":"+this.remotePort + " failed.because beginRun() return "+ret+".");
            return -3;
        }
        // Waits at most 33 s, polling once a second, while the state stays 1. run() moves it to 2
        // on login, or to 3 on a failed dial or refused registration. Example: a refused port
        // makes finishConnect throw, run() sets 3, and this loop stops at its next poll.
        long startTime = new Date().getTime();
        int  tmpState = 0;
        synchronized (stateLock){
            tmpState = this.state;
        }
        while ( (new Date().getTime() - startTime) < 33000)
        {//33秒过后就不等待了
            synchronized(stateLock){
                tmpState = this.state;
            }
            if (tmpState != 1)
            {//不需要再等待了,1为等待中
                break;
            }
            this.stateEvent.waitEvent(1000);    
        }
        // Any state other than 2, including one still at 1 at the deadline, is torn down. stop()
        // waits for the thread, whose onClose puts the state back to 0, and that 0 is what is
        // returned.
        if (tmpState != 2)
        {//不是连接成功，结束联接
            log(LOG_CONNECT_ERR,"connection "+this.remoteIp+":"+this.remotePort + " fail.state = "+tmpState+".ablins timeout.");
            stop();
        }else
        {
            log(LOG_DEBUG,"connection "+this.remoteIp+":"+this.remotePort + " successed.state = " + tmpState+".");
        }
        int   result = 0;
        synchronized(stateLock){
            result = this.state;
        }
        return result;
    }    


    /**
     * 创建Selector对象
     * 创建Thread，并启动运行
     * @return 0,开始启动socket连接成功
     *        <0,开始启动socket连接失败
     */
    private int beginRun()
    {
        if (isThreadAlive())
        {
            log(LOG_DEBUG,"beginRun failed.because isAlive.");
            
            return -2;//线程已经存在，不需要再连接
        }
        // A set prepareExit would end the new loop at once, so no thread is started.
        synchronized(stateLock){
            if (this.prepareExit)
            { //即将退出，不需要继续操作
                log(LOG_DEBUG,"beginRun failed.because prepareExit.");
                return -3;
            }
            this.state = 1;
            this.stateEvent.setEvent();
        }
        try{
            this.selector = Selector.open();
        }catch (IOException ioe){
            ioe.printStackTrace();
            log(LOG_DEBUG,ioe,"beginRun failed.");
            return -1;
        }catch (Exception e){
            e.printStackTrace();
            log(LOG_DEBUG,e,"beginRun failed.");
            return -1;
        }
        
        // The thread may already be inside run() before the state is raised to 2 below.
        this.thread = new Thread(this);
        this.thread.start();
        // With a registration configured, the state stays 1 until onRegister in run() accepts the
        // incoming registration frame.
        if (this.connectType == 2)
        {/**
          * 如果是服务端accept建立的连接，且不需要注册数据，那么直接将状态设置为连接是成功的，
          * 如果不是,就等待接到注册数据后再设置“登录成功”状态.
          */
            if (this.registerOkString == null || this.registerString == null || this.registerString.equals(""))
            {
                synchronized(stateLock){
                    this.state = 2; //其他方式则设为已经连接
                    this.stateEvent.setEvent();
                }
            }
        }
        return 0;
    }

    /**
     * 连接线程：读取数据，处理注册、心跳和消息，直到连接断开
     */
    @Override
    public void run(){
        // Time of the last heartbeat sent. The first one goes out heartBeatTime ms after the
        // thread starts.
        long  timeStamp = System.currentTimeMillis();
        String strLocalDesc = "";
        int nSelectOps      = 1;
        // Both timeouts count from the thread start, so silence before login also counts toward
        // them.
        lastHeartBeatOkTime  = new Date().getTime();
        lastRecvTime  = new Date().getTime();
        ///////////////////////////
        String strConnDesc = "";
        try{
            synchronized(socketLock){
                // A socket that was accepted or is already connected needs only OP_READ. A pending
                // non-blocking connect, which already reports its remote address, also needs
                // OP_CONNECT so that finishConnect runs in the loop. This branch also replaces
                // remoteIp and remotePort with what the socket reports.
                if (this.socket.socket().getInetAddress() != null 
                        && this.socket.socket().getPort() > 0
                        && !this.socket.isConnectionPending())
                {
                    this.remoteIp = this.socket.socket().getInetAddress().getHostAddress();
                    this.remotePort = this.socket.socket().getPort();
                    this.localHost = this.socket.socket().getLocalAddress().getHostName();
                    this.localPort = this.socket.socket().getLocalPort();
                    strLocalDesc = this.localHost + "["+ this.localPort+"]";
                    String strRemoteDesc = this.remoteIp + "["+ this.remotePort+"]";
                    strConnDesc = "(" + strLocalDesc +" <--> "+ strRemoteDesc + ")";
                    nSelectOps = SelectionKey.OP_READ;
                }else
                {
                    this.localHost = this.socket.socket().getLocalAddress().getHostName();
                    this.localPort = this.socket.socket().getLocalPort();
                    strLocalDesc = this.localHost + "["+ this.localPort+"]";
                    String strRemoteDesc = this.remoteIp + "["+ this.remotePort+"]";
                    strConnDesc = "(" + strLocalDesc +" <--> "+ strRemoteDesc + ")";                   
                    nSelectOps = SelectionKey.OP_READ | SelectionKey.OP_CONNECT;
                }
            }
            if (getName().equals(""))
            {
                setName(strConnDesc);
            }
            log(LOG_DEBUG,"SocketConnection["+this.name +"]["+ strConnDesc+"] begin run....");
            // A failed registration is only logged. The loop still runs with no key, passing idle
            // rounds until the closed-socket check, a timeout check or stop ends it.
            try{
                synchronized(socketLock){
                    this.socket.register(this.selector, nSelectOps);    
                }
            }catch (ClosedChannelException cce){
                cce.printStackTrace();
                log(LOG_DEBUG,"SocketConnection["+getName()+"] ClosedChannelException is ["+cce.toString()+"].");
            }catch (Exception e){
                e.printStackTrace();
                log(LOG_CONNECT_ERR,"SocketConnection["+getName()+"] Exception is ["+e.toString()+"].");
            }
            if (this.connectType == 1 && nSelectOps == SelectionKey.OP_READ)
            {//连接已立即完成，没有OP_CONNECT事件
                onConnected();
            }
            int             evtCount = 0;
            boolean         bExit = false;
            synchronized(stateLock){
                bExit = this.prepareExit;
            }
            // Adds one executeOpt permit, capped at maxOptCount, and signals optEvent. With the
            // default of 1 out of 1, this only wakes waiters.
            this.setEventForSyncOpt();  //注册要等待唤醒的同步锁
            while (bExit == false)
            {//循环读取数据.....
                try{
                    // Returns after at most 500 ms even with no events, which is what drives the
                    // heartbeat, timeout and onIdle checks below.
                    evtCount = this.selector.select(500);
                }catch (IOException ioe){
                    ioe.printStackTrace();
                    log(LOG_DEBUG,"SocketConnection["+getName()+"] evtSelector IOException is ["+ioe.toString()+"].");
                }catch (Exception e){
                    e.printStackTrace();
                    log(LOG_CONNECT_ERR,"SocketConnection["+getName()+"] evtSelector Exception is ["+e.toString()+"].");
                }
                
                if (evtCount < 0)   
                {//selector.close()后会触发evtCount为-1,所以退出
                    break;
                }else if (evtCount == 0)
                {//等待超时，或者由于selector.close(),导致直接返回
                    // Idle round: only here are heartbeats sent, timeouts checked and queued data
                    // flushed. A link that keeps producing events skips all of these until a quiet
                    // 500 ms round.
                    synchronized(socketLock){
                        if (this.socket.isOpen() == false)
                        {//清除资源和缓冲区
                            break;
                        }
                    }
                    int tmpState = 0;
                    synchronized(stateLock){
                        tmpState = this.state;
                    }
                    if (tmpState == 2)
                    {//已经登录成功，则进行心跳包发送
                        // Example: with heartBeatTime 10000, a heartbeat goes out on the first
                        // idle round more than 10 s after the previous one, so sends are at least
                        // 10 s apart.
                        if ( (this.heartBeatTime > 0 ) 
                                && ((System.currentTimeMillis() - timeStamp) > this.heartBeatTime) ) 
                        {//需要心跳包检测，并且超过要发送心跳包的时间间隔
                            int iRet = sendHeartBeatMsg();//每隔heartbeat时间，发送一个心跳包
                            timeStamp = System.currentTimeMillis();
                        }
                        // Example: with heartBeatTime 10000 and a heartBeatOkString set, 30 s
                        // without onHeartBeatOk ends the loop.
                        if ( (this.heartBeatTime > 0 ) 
                                && (this.heartBeatOkString != null && !this.heartBeatOkString.equals("")) 
                                && (((new Date().getTime()) - lastHeartBeatOkTime) >= (3 * heartBeatTime) ))
                        {//超过一定时间没有收到心跳包的返回(出现错误)
                            log(LOG_DEBUG,"SocketConnection["+getName()+"] recive heartBeatOkString timeout((3 * "+heartBeatTime+")<"+((new Date().getTime()) - lastHeartBeatOkTime)+").");
                            break;
                        }
                        
                        if ( (this.maxTimeOfNoMsg > 0 ) 
                                && ((new Date().getTime() - lastRecvTime) >= this.maxTimeOfNoMsg) ) 
                        {//需要没有收到消息的检测，并且超过要接受消息等待的时间间隔
                            log(LOG_DEBUG,"SocketConnection["+getName()+"] recive message timeout."+ (new Date().getTime() - lastRecvTime) + "ms." );
                            break;
                        }
                        //其他相关断线处理.........
                        //如果处理过程当中，发生异常，直接break，
                        int ret = onIdle();
                        // onIdle as written always returns 0. A negative value from an override
                        // ends the connection.
                        if (ret < 0)
                        {//断开连接
                            break;
                        }            
                    }
                    //没有任何keys集返回，如果socket关闭，则退出
                    synchronized(stateLock){
                        bExit = this.prepareExit;
                    }
                    continue;
                }
                    
                
                // Each selected key is removed from the set as it is taken, because a selector
                // never clears its selected-key set by itself.
                Set keys = selector.selectedKeys();
                Iterator iter = keys.iterator();
                int iReadCount = 0;
                while ( iter.hasNext())
                {
                    SelectionKey key = (SelectionKey) iter.next();
                    iter.remove();
                    if (!key.isValid())
                    {
                        log(LOG_DEBUG,"SocketConnection["+getName()+"] SelectionKey isValid.state = "+this.state+".");
                        continue;
                    }
                    if (key.isReadable())
                    {
                        //接收数据
                        log(LOG_DEBUG,"SocketConnection["+getName()+"] SelectionKey isReadable.state = "+this.state+".");
                        // The object monitor is taken before bufferLock, the same order as
                        // synchronized helpers such as dealMsg. Callers of those helpers therefore
                        // cannot interleave with a read and its frame matching.
                        synchronized(this){
                            log(LOG_DEBUG,"SocketConnection1["+getName()+"] SelectionKey isReadable.state = "+this.state+".");
                            synchronized(bufferLock){
                                log(LOG_DEBUG,"SocketConnection2["+getName()+"] SelectionKey isReadable.state = "+this.state+".");
                                int iRet = readFromSocket();
                                // readFromSocket returns -1 at end of stream or on a read error,
                                // so a peer closing the link ends the thread.
                                if (iRet < 0){
                                    //出现问题，线程退出
                                    bExit = true;
                                    // This break leaves only the key loop; bExit then stops the
                                    // outer loop.
                                    break;
                                }else
                                {
                                    // iReadCount sums the reads in this round, so matching runs
                                    // only after at least one byte has arrived.
                                    iReadCount += iRet;
                                }
                                //再取数据方式合法性
                                if (iReadCount > 0)
                                {
                                    try{
                                        ///////////////////////////////////////////////////////
                                        StringBuffer matchStr = new StringBuffer();
                                        // Each step below takes at most one frame out of the
                                        // buffers per read, and a registration outcome skips the
                                        // heartbeat checks for that read. Registration frames are
                                        // still searched for after login, so a repeated
                                        // registerOkString is removed instead of reaching dealMsg.
                                        checkFixMsg:
                                        {
                                            if ((this.registerString != null && !this.registerString.equals("")))
                                            {//注册，数据收发完全由外界决定
                                                if ((this.registerOkString != null && !this.registerOkString.equals("")))
                                                {//服务端(accept后，需要验证是否是注册成功消息)/同时作为客户端(主动connect后，需要验证是否是注册成功消息)
                                                    // Example: with registerOkString REG-OK, received
                                                    // bytes xxREG-OKyy leave xxyy in the buffer and
                                                    // REG-OK in matchStr.
                                                    int nMatch = fetchMatchingContentFromBuffer(this.registerOkString.getBytes(),matchStr);
                                                    if (nMatch == 0)
                                                    {//数据中含有注册成功的标志，注册成功，进入消息处理循环
                                                        setRegisterReplyString(matchStr.toString());
                                                        synchronized(stateLock){
                                                            this.state = 2;
                                                            this.stateEvent.setEvent();
                                                        }
                                                        break checkFixMsg;
                                                    }
                                                }
                                                if ((this.registerFailString != null && !this.registerFailString.equals("")))
                                                {//服务端(accept后，需要验证是否是注册失败消息)/同时作为客户端(主动connect后，需要验证是否是注册失败消息)
                                                    int nMatch = fetchMatchingContentFromBuffer(this.registerFailString.getBytes(),matchStr);
                                                    if (nMatch == 0)
                                                    {//数据中含有注册失败的标志,注册失败
                                                        setRegisterReplyString(matchStr.toString());
                                                        synchronized(stateLock){
                                                            this.state = 3;
                                                            // State 3 (disconnected) is set before the thread is told
                                                            // to exit, so a caller polling for state != 1 stops
                                                            // waiting at once and sees no login. onClose later resets
                                                            // the state to 0.
                                                            this.prepareExit = true;//注册失败，断开连接
                                                            logger.debug("connect thread prepareExit by dealFixMsg()!!beacuse receive registerFailString("+this.registerReplyString+")");
                                                            this.stateEvent.setEvent();
                                                        }
                                                        break checkFixMsg;
                                                    }
                                                }
                                                //验证是否是注册消息
                                                int nMatch = fetchMatchingContentFromBuffer(this.registerString.getBytes(),matchStr);
                                                // onRegister answers a matched registration only on
                                                // an accepted side. Its result is not checked here;
                                                // a refusal ends the loop through prepareExit
                                                // instead.
                                                if (nMatch == 0)
                                                {
                                                    setRegisterFactString(matchStr.toString());
                                                    onRegister();   //注册in
                                                    break checkFixMsg;
                                                }
                                            }
                                            // The heartbeat search runs, and removes one heartbeat
                                            // frame, whenever heartBeatString is set, because it
                                            // is evaluated before the other two tests. With
                                            // heartBeatTime above 0, that frame is dropped without
                                            // a reply. A heartBeatOkString is searched for only
                                            // when this whole condition fails.
                                            if ((this.heartBeatString != null && !this.heartBeatString.equals(""))
                                                    &&(fetchMatchingContentFromBuffer(this.heartBeatString.getBytes(),matchStr) == 0)
                                                    && (this.heartBeatOkString != null && !this.heartBeatOkString.equals(""))
                                                    && (this.heartBeatTime <= 0))
                                            {//有心跳接收到，不需要确认,自动返回心跳OK消息
                                                onHeartBeat();
                                                    
                                            }else if ((this.heartBeatOkString != null && !this.heartBeatOkString.equals(""))
                                                && (fetchMatchingContentFromBuffer(this.heartBeatOkString.getBytes(),matchStr) == 0))
                                            {
                                                onHeartBeatOk();	//收到心跳确认消息
                                            }
                                        }
                                        /////////////////////////////////////////////////////
                                        if (this.getLengthOfBuffer() > 0){
                                            // Only bytes left after frame matching reach dealMsg,
                                            // and a negative result from it ends the connection.
                                            int nLenBefore = getLengthOfBuffer();
                                            int nRet = this.dealMsg();
                                            log(LOG_DEBUG,"SocketConnection["+getName()+"] dealMsg() return "+nRet+".before msg length is "+nLenBefore+",now msg length is "+getLengthOfBuffer()+".");
                                            if (nRet < 0)
                                            {//出现问题，退出线程
                                                bExit = true;
                                                break;
                                            }
                                        }
                                    }catch (Exception e){
                                        e.printStackTrace();
                                        log(LOG_DEBUG,"dealMsg() Exception is ["+e.toString() +"].");
                                        bExit = true;
                                        break;
                                    }
                                }
                            }
                        }
                        ///////////////////////////////////////////////////////////////
                    }else if (key.isConnectable())
                    {//主动连接方式
                        log(LOG_DEBUG,"SocketConnection["+getName()+"] evtSelector isConnectable.");
                        boolean  bSocketIsConnectionPending = false;
                        boolean  bSocketIsConnected         = false;
                        SocketChannel  socketChannel        = null;
                        // The flags are read under socketLock. The key's channel is this same
                        // socket, registered in run().
                        synchronized(socketLock){
                            bSocketIsConnectionPending = this.socket.isConnectionPending();
                            bSocketIsConnected         = this.socket.isConnected();
                            socketChannel = (SocketChannel)key.channel();
                        }
                        // Already connected means finishConnect is not needed. The state goes
                        // straight to 2 without onConnected, so no registration is sent on this
                        // path.
                        if (bSocketIsConnected)
                        {//已经连接完成，不需要继续下面的操作
                            synchronized (stateLock){
                                this.state = 2;
                                this.stateEvent.setEvent();
                            } 
                            log(LOG_DEBUG,"SocketConnection["+getName()+"] isConnected.");
                            continue; 
                        }else if (!bSocketIsConnectionPending)
                        {
                            log(LOG_DEBUG,"SocketConnection["+getName()+"] state in dispute.");
                            continue; 
                        }else
                        {
                            //isConnectionPending()并不能表示connect是否返回真
                            log(LOG_DEBUG,"SocketConnection["+getName()+"] isConnectionPending.");
                        }
                        try{
                            if (socketChannel.isConnectionPending())
                            {
                                boolean bConnect = false; 
                                // A false result means the connect is still in progress. The key
                                // stays registered for OP_CONNECT, and the next event retries.
                                if (!(bConnect = socketChannel.finishConnect()))
                                {//是否正在连接中，客户端多次调用finishConnect会抛出异常
                                    log(LOG_DEBUG,"SocketConnection["+getName()+"] finishConnect fail.");
                                    continue;//当前还是未连接状态,无法连接上，即连接中
                                }
                                // Keep time for a dialed link counts from the moment its connect
                                // completes.
                                this.startTime = new Date().getTime();
                                log(LOG_DEBUG,"SocketConnection["+getName()+"] finishConnect successed.");
                                strLocalDesc = "";
                                try{
                                    synchronized(socketLock){
                                        if (this.socket.socket().getInetAddress() != null              
                                                && this.socket.socket().getPort() > 0)
                                        {
                                            strLocalDesc = this.socket.socket().getLocalAddress().getHostName() + "["+ this.socket.socket().getLocalPort()+"]";
                                            String strRemoteDesc = "";
                                            if (this.connectType == 2)
                                            {
                                                strRemoteDesc = this.socket.socket().getInetAddress().getHostName() + "["+ this.socket.socket().getPort()+"]";
                                            }else
                                            {
                                                strRemoteDesc = this.getRemoteIp() + "["+ this.getRemotePort()+"]";
                                            }
                                            strConnDesc = "(" + strLocalDesc +" <--> "+ strRemoteDesc + ")";
                                        }
                                    }
                                    // The selector is replaced by one that watches only OP_READ,
                                    // so a finished connect no longer reports connectable. The
                                    // field is reassigned under socketLock, so stop() and onClose
                                    // close the new selector.
                                    synchronized(socketLock){
                                        selector.close();
                                        selector = Selector.open();
                                        socketChannel.register(selector, SelectionKey.OP_READ);
                                    }
                                    // onConnected sends the registration or declares login. As
                                    // written it returns 0, so the key loop continues.
                                    int iRet = onConnected();
                                    if (iRet < 0)
                                    {
                                        bExit = true;
                                    }else
                                    {
                                        continue;
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                    bExit = true;
                                }
                                break;
                            }
                        }catch (Exception e){
                            // A refused or failed dial ends here with state 3, which stops
                            // connection() from waiting out its 33 s.
                            log(LOG_DEBUG,"SocketConnection["+getName()+"] finishConnect Exception is ["+e.toString()+"].");
                            synchronized (stateLock){
                                this.state  = 3;
                                bExit       = true;
                                this.stateEvent.setEvent();
                            }
                        }
                    }else if (key.isWritable())
                    {//可写（目前是通过其他地方运作△△）
                        log(LOG_DEBUG,"SocketConnection["+getName()+"] evtSelector isWritable.");
                    }else if (key.isValid())
                    {//有效的
                        log(LOG_DEBUG,"SocketConnection["+getName()+"] evtSelector isValid.");
                    }else
                    {
                        log(LOG_DEBUG,"SocketConnection["+getName()+"] evtSelector["+ key +"].");
                    }
                }
                //evtCount > 0,但keys遍历完成，没有数据改变，防止CPU空转，不sleep
                if (bExit == false)
                {
                    // A prepareExit set during this round by sendMsg, onRegister or stop ends the
                    // loop here.
                    synchronized(stateLock){
                        bExit = this.prepareExit;
                    }
                }
            }
            // Marks the exit for stop() and anyone else polling, before onClose resets both state
            // and prepareExit.
            synchronized(stateLock){
                this.prepareExit    = true;
                this.stateEvent.setEvent();
            } 
            log(LOG_DEBUG,"SocketConnection["+getName()+"]["+ strConnDesc+"] run().while() end.");
        }catch (Exception e){
            e.printStackTrace();        
            log(LOG_CONNECT_ERR,"SocketConnection["+getName()+"]["+ strConnDesc+"] run() Exception:"+e.toString());
        }

        // Runs whichever way the loop ended, an exception included, so the socket, selector and
        // buffers are released and the object can connect again.
        onClose();
        log(LOG_DEBUG,"SocketConnection["+getName()+"]["+ strConnDesc+"] run() return.");
    }

    /*
     * 连接成功，调用onConnected()
     * 发送注册消息，由服务端进行验证
     * 当服务端返回注册成功，状态设置为“登录成功”状态
     */
    protected synchronized int onConnected()
    {
        int ret = 0;
        // With a registration configured, the state stays 1 here. It reaches 2 only when run()
        // later finds registerOkString in the received data.
        if (this.registerString != null && !this.registerString.equals(""))
        {//有注册信息要发送，发送后，等待注册是否成功
            sendMsg(this.registerString.getBytes());
        }else
        {
            synchronized (stateLock){
                this.state = 2; //没有注册信息，设置为已经成功登录
                this.stateEvent.setEvent();
            }
        }
        return ret; //进入读取数据循环
    }

    /**
     * Accepts every registration as written. getRegisterFactString gives the matched text to any
     * stricter check.
     */
    protected boolean verifyRegisterMsg()
    {
        return true;
    }

    /*
     * 只有从accept获得的socket需要用到
     */
    protected synchronized int onRegister()
    {
        int ret = 0;
        // On a dialing side, a matched registration changes nothing and 0 is returned.
        if (this.connectType == 2)
        {//服务器端的建立的socket需要验证注册registerOkString才算成功
            if (verifyRegisterMsg() == true)
            {//注册信息合法
                synchronized (stateLock){
                    this.state = 2; //设置为已经登录成功，之后心跳检测
                    this.stateEvent.setEvent();
                }
                sendMsg(this.registerOkString.getBytes());
            }else
            {//注册信息不合法
                if (this.registerFailString != null && !this.registerFailString.equals(""))
                {
                    sendMsg(this.registerFailString.getBytes());
                }
                synchronized (stateLock){
                    this.prepareExit = true;
                    logger.debug("connect thread prepareExit by onRegister()!!beacuse receive verifyRegisterMsg("+this.getRegisterFactString()+") failed.");
                    this.stateEvent.setEvent();
                }
                // run() does not look at this -1; the thread ends because prepareExit was set
                // above.
                ret = -1;
            }
        }
        return ret;
    }

    /*
     * 收到心跳检测，就注册消息一样，需要回送确认消息，不需要判断
     */
    protected synchronized void onHeartBeat(){
        // run() calls this only when heartBeatTime is 0 or less, so the side without its own
        // heartbeat timer answers the peer's heartbeats.
        sendMsg(heartBeatOkString.getBytes());
    }    

    protected synchronized void onHeartBeatOk(){
        // Resets the clock behind the 3 * heartBeatTime check in run().
        this.lastHeartBeatOkTime = new Date().getTime();
    }


    /**
     * 空闲时发送缓冲区中待发送的数据.
     * 只有状态为2，(登录成功)，当前在非读取socket缓冲区
     * 返回负值，异常，结束循环，close()
     * @return int
     */
    protected synchronized int onIdle()
    {
        int sendLen = 0;
        synchronized(sendLock){
            try{
                // position() is the queued byte count. sendLock stays held through the send, so
                // putSendMsg calls wait until the write returns. Example: queued puts of 3 and 5
                // bytes leave position 8, and one 8-byte sendMsg follows.
                sendLen = sendBuffer.position();
                if (sendLen <= 0)
                {
                    return 0;
                }
                byte[] sendStr = new byte[sendLen];
                sendBuffer.position(0);
                sendBuffer.get(sendStr,0,sendLen);
                sendBuffer.clear();
                sendMsg(sendStr);
            }catch (Exception e){
                e.printStackTrace();
            }
            // Returns 0 whatever sendMsg returned.
            return 0;
        }
    }

    /*
     * 连接线程退出前的资源处理
     */
    protected synchronized void onClose()
    {
        this.endTime   =  new Date().getTime();
        synchronized(socketLock){
            // If stop() already closed and nulled the socket, this block is skipped.
            if (this.socket != null)
            {
                try{
                    this.selector.close();
                }catch (Exception e){
                    e.printStackTrace();
                }
                selector = null;
                try{
                    this.socket.close();
                }catch (Exception e){
                    e.printStackTrace();
                }
                socket   = null;
            }
        }
        clearBuffer(); //将接收缓冲区清空
        synchronized(stateLock){
            // Back to state 0 with prepareExit cleared, so connection() or start() can be used
            // again on this object. The notifyAll runs while stateLock is held, as Java requires.
            this.state       = 0;//重新初始化为建立连接前的状态
            this.prepareExit = false;
            try{
                stateLock.notifyAll();
                this.stateEvent.setEvent();
            }catch (Exception e){
                e.printStackTrace();//防止在其他地方正在等待这个stateLock
            }
        }
    }

    protected synchronized int sendHeartBeatMsg(){
        int ret = 0;
        // Returns 0 when no heartBeatString is set, otherwise sendMsg's result. run() ignores it.
        if (this.heartBeatString != null && !this.heartBeatString.equals(""))
        {
            ret = this.sendMsg(this.heartBeatString.getBytes());
        }
        return ret;
    }

    protected synchronized int sendRegisterString(){
        int ret = 0;
        if (this.registerString != null && !this.registerString.equals(""))
        {
            ret = this.sendMsg(this.registerString.getBytes());
        }
        return ret;
    }

    /**
     * True only in state 2, meaning logged in, not merely TCP-connected. A dialed link still
     * waiting for registerOkString reports false.
     */
    public boolean isConnected()
    {
        int iRet = 0;
        synchronized(stateLock){
            iRet = this.state;
        }
        if ( iRet == 2)
        {//状态为2表示成功，已经连接
            return true;
        }
        return false;
    }

    /**
     * Synchronized on the object monitor, like the read section of run(), so calls from
     * connection() or stop() may wait while a read is being processed.
     */
    private synchronized boolean isThreadAlive()
    {
        if (this.thread == null)
        {
            return false;
        }else
        {
            return thread.isAlive();
        }
    }

    /**
     *
     * 发送数据到要发送数据的缓冲区
     * @param buf byte[]
     */
    protected void putSendMsg(byte[] buf){
        if (buf == null)
        {
            return;
        }
        synchronized(sendLock){
            try{
                // Appends after the queued bytes and grows to queued + new + 1024 bytes when the
                // buffer is full. Example: an empty queue of capacity 0 given 10 bytes becomes
                // capacity 1034 with position 10.
                int iBufCount = this.sendBuffer.position();
                if (sendBuffer.capacity() - iBufCount < buf.length)
                {//空间不足，重新分配空间
                    ByteBuffer newData = ByteBuffer.allocate(iBufCount+buf.length+1024);
                    newData.clear();
                    sendBuffer.flip();
                    newData.put(sendBuffer);
                    sendBuffer.clear();
                    sendBuffer = newData;    
                 }
                 sendBuffer.position(iBufCount);
                 sendBuffer.limit(sendBuffer.capacity());
                 sendBuffer.put(buf);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /*
     * 发送数据
     * @param str byte[]
     * @return bytes count
     */
    protected int sendMsg(byte[] buf)
    {
        return sendMsg(buf,-1);
    }

    /*
     * 发送数据
     * @param str byte[]
     * @return bytes count
     */
    protected int sendMsg(byte[] buf,int timeOut)
    {
        if (buf == null)
        {
            return 0;
        }
        int nBytes   = 0;
        int typeException = 0;
        int nDesBytesCount = buf.length;
        int nActualCount   = 0;
        try{
            synchronized(socketLock){
                // A missing or unconnected socket returns -1 without setting prepareExit.
                if (this.socket == null || this.socket.isConnected()==false)
                {
                    log(LOG_DEBUG,
                        "SocketConnection["+this.name +"] "
                        +"write:\r\n"
                        + bytesToHexString(buf)+"\r\n"
                        +"return "+nDesBytesCount+",nBytes = "+nBytes+",typeException = "+typeException+".");
                    return -1;
                }
                long startTime = System.currentTimeMillis();
                ByteBuffer bb = null;
                // A timeOut below 0 means no limit. Otherwise the time is checked before each
                // write, so a timeOut of 0 writes nothing and returns 0. Example: with timeOut 100
                // and a peer that stops reading, write keeps returning 0 on the full non-blocking
                // channel until 100 ms have passed.
                while (nActualCount < nDesBytesCount)
                {
                    boolean bTimeOut = false;
                    if (timeOut < 0)
                    {
                        bTimeOut = false;
                    }else if ( (System.currentTimeMillis() - startTime) < timeOut ) 
                    {
                        bTimeOut = false;
                    }else
                    {
                        bTimeOut = true;
                    }
                    if (nBytes < 0 || bTimeOut == true)//写入失败或超时
                    {	
                        break;
                    }else
                    {
                        //循环写入
                        bb = ByteBuffer.allocate(buf.length-nActualCount);
                        // Each write starts at the first unsent byte; a non-blocking write may
                        // take only part of what remains.
                        bb = ByteBuffer.wrap(buf,nActualCount,buf.length-nActualCount);
                        nBytes = this.socket.write(bb);
                        nActualCount += nBytes;
                    }
                }
            }
        }catch (IOException ioe){
            // An IOException returns -1 at once and does not set prepareExit.
            ioe.printStackTrace();
            return -1;
        }catch (NotYetConnectedException nyce){
            nyce.printStackTrace();
            typeException=-2;
        }catch (Exception e){
            e.printStackTrace();                          
            typeException = -3;
        }
        int nRet = nActualCount; //成功，返回实际发送量
        // Any other exception sets prepareExit so the thread ends, and the count from the last
        // write replaces the total sent.
        if (nBytes < 0 || typeException < 0)
        {//出现问题，线程退出
            synchronized(stateLock){
                this.prepareExit = true;
                logger.debug("connect thread prepareExit by sendMsg()!!beacuse write failed.");
                this.stateEvent.setEvent();      
                nRet = nBytes;
            }
        }
        // Every send is logged at debug level with the whole buffer in hex.
        log(LOG_DEBUG,
            "SocketConnection["+this.name +"] "
            +"write:\r\n"
            + bytesToHexString(buf)+"\r\n"
            +"return "+nDesBytesCount+",nBytes = "+nBytes+",typeException = "+typeException+".");
        return nRet;
    }

    /**
     *
     * 处理接收缓冲区中的消息
     * @return <0 出现问题，结束连接
     */
    protected synchronized int dealMsg()
    {
        // The base handling only logs the bytes and discards them from recvBuffer. strBuffer keeps
        // its text for rcvStrMsg.
        byte retByte[] = getBytesFromBuffer(0);
        String retStr  = new String(retByte);
        log(LOG_DEBUG,"dealMsg["+retStr+"].");
        //清空缓冲区
        this.recvBuffer.clear();
        //防止数据一直增加，造成错误现象
        if (strBuffer.length() > (10240*1000))
        {//超过10M,删除前面的5M
            // Example: at 10,240,001 characters the first 5,120,000 are deleted, leaving
            // 5,120,001.
            strBuffer.delete(0,10240*500);
        }
        return 0;
    }

    /**
     * 读取数据加入到缓冲区
     * @return 数据总个数，负数表示发生问题，应该清理缓冲区，结束连接
     */
    private synchronized int readFromSocket()
    {
        int tmpCnt  = 0;
        // Reads at most 1024 bytes per call. A larger burst stays in the socket and makes the
        // selector report it readable again.
        ByteBuffer buf = ByteBuffer.allocate(1024);

        buf.clear();
        try{
            buf.clear();
            synchronized(socketLock){
                // With no socket, tmpCnt stays 0 and is treated like an empty read.
                if (this.socket != null)
                {
                    tmpCnt = this.socket.read(buf);
                }
            }
            if (tmpCnt > 0)
            {
                lastRecvTime = new Date().getTime();
                buf.flip();//保证position为0。
                byte[] recvBuffer = new byte[tmpCnt];
                buf.get(recvBuffer,0,tmpCnt);
                log(LOG_DEBUG,"SocketConnection["+this.name +"] read() return " +tmpCnt+":\r\n"
                    +bytesToHexString(recvBuffer)+"\r\n");
                int iOldLen = this.recvBuffer.position();
                // Example: with 1000 bytes held in capacity 1024 and 100 new bytes, 24 < 100, so a
                // 1120-byte buffer is made and the 1000 bytes are copied to its start.
                if (this.recvBuffer.capacity() - iOldLen < tmpCnt)
                {//空间不足，重新分配空间
                    ByteBuffer newData = ByteBuffer.allocate(iOldLen+tmpCnt+20);
                    newData.clear();
                    this.recvBuffer.flip();
                    newData.put(this.recvBuffer);
                    this.recvBuffer.clear();
                    this.recvBuffer = newData;    
                    this.recvBuffer.position(iOldLen);
                    this.recvBuffer.limit(this.recvBuffer.capacity());
                }
                this.recvBuffer.put(recvBuffer);
                // The text copy decodes each read on its own with the platform default charset,
                // while recvBuffer keeps the exact bytes.
                this.strBuffer.append(new String(recvBuffer));
                recvEvent.setEvent();
            }else{
                log(LOG_DEBUG,"SocketConnection["+this.name +"] read() return " +tmpCnt+".");
            }
            // Returns the channel's count: -1 at end of stream, 0 when nothing was read.
            return tmpCnt;
        }catch (Exception e){
            e.printStackTrace();
            log(LOG_DEBUG,"SocketConnection["+this.name +"] rcvMsg Exception is ["+e.toString()+"].");
        }
        return -1;
    }

   /*
    * 在缓冲区里面抓取匹配的字符串，并从缓冲区中移出
    * @param regexExpression，正则表达式，如REG-.{6}
    * @return 0,找到匹配内容
    * @return -1,缓冲区里面没有匹配的内容
    */
    protected int fetchMatchingContentFromBufferByRegex(String regexExpression
                                                        ,StringBuffer matchFrameStr)
    {
        //转换为string
        String str = new String(getBytesFromBuffer(0));
        try{
            // The whole buffer is decoded to text and the first match is cut out. The remaining
            // text is re-encoded into a new buffer whose position is its byte length. Example:
            // xxREG-123456yy with REG-.{6} puts REG-123456 in matchFrameStr and leaves xxyy.
            Pattern p = Pattern.compile(regexExpression);//REG-.{6}
            Matcher m = p.matcher(str);
            if (m.find())
            {
                matchFrameStr.append(m.group());
            }else{
                return -1; //没有找到匹配
            }
            //在缓冲区当中找到了匹配的数据
            //清空缓冲区
            int nStartPos = str.indexOf(matchFrameStr.toString());
            int nEndPos   = nStartPos+matchFrameStr.length();
            ByteBuffer newRcv = ByteBuffer.allocate(getLengthOfBuffer());
            newRcv.clear();
            if (nStartPos > 0)
            {//取走对应指令的前面那部分不匹配的数据
                newRcv.put(str.substring(0,nStartPos).getBytes());
            }
            if (nEndPos < str.length())
            {//取走对应指令的后面那部分不匹配的数据
                newRcv.put(str.substring(nEndPos).getBytes());
            }
            recvBuffer = newRcv;
            // The same text is removed from strBuffer so both buffers stay in step.
            deleteStringBuffer(matchFrameStr.toString());

            return 0;//找到匹配内容
        }catch (Exception e){
            // An invalid pattern makes Pattern.compile throw, and this is reported as -1, the same
            // as no match.
            e.printStackTrace();
        }
        return -1;
    }
    
    /**
     * 在缓冲区里面找到匹配的字符后，将匹配的部分提取出来
     * @param str String 要提取的匹配Sequence
     * @param matchFrameStr byte[] 从缓冲区获取的匹配数据
     * @return 0，找到匹配字符串frame
     *         -1,没有找到匹配字符串
     */
    protected int fetchMatchingContentFromBuffer(String str, StringBuffer matchFrameStr){
        // The pattern is encoded with the platform default charset.
        return fetchMatchingContentFromBuffer(str.getBytes(),matchFrameStr);
    }
        
    /**
     * 在缓冲区里面找到匹配的字符后，将匹配的部分提取出来
     * @param str byte[] 要提取的匹配Sequence
     * @param matchFrameStr byte[] 从缓冲区获取的匹配数据
     * @return 0，找到匹配字符串frame
     *         -1,没有找到匹配字符串
     */
    protected int fetchMatchingContentFromBuffer(byte[] str,StringBuffer matchFrameStr){
        // A null matchFrameStr is replaced by a local buffer, so the caller gets only the return
        // code.
        if (matchFrameStr == null)
        {
            matchFrameStr = new StringBuffer();
        }
        matchFrameStr.delete(0,matchFrameStr.length());
        
        // The pattern bytes are turned back into a String and used as the regular expression.
        if (this.expressionMode.equals("regexMode"))
        {
        	return fetchMatchingContentFromBufferByRegex(new String(str),matchFrameStr);
        }
        // bufferLen is the last start offset to try. A buffer shorter than the pattern gives a
        // negative value, and the loop never runs. Example: with 10 bytes held and a 4-byte
        // pattern, offsets 0 to 6 are tried and the first hit is removed.
        int bufferLen = getLengthOfBuffer()-str.length;
        int searchFlag = -1;
        for (int nPos = 0;nPos <= bufferLen;nPos++)
        {//从头开始找
            byte[] cmpStr = getBytesFromBuffer(nPos,str.length);
            if (compareBytes(str,cmpStr) == 0)
            {//找到匹配字符串,
                searchFlag = 0;
                deleteBuffer(nPos,str.length);//从缓冲区移出
                matchFrameStr.append(new String(str));
                break;//跳出循环
            }else
            {
                searchFlag = -1;
            }
        }
        // Also called when nothing matched; the empty matchFrameStr makes deleteStringBuffer
        // return at once.
        deleteStringBuffer(matchFrameStr.toString());
        return searchFlag;
    }    
    
    /**
     * 比较两段byte数组内容大小
     * @param bufferA byte[]
     * @param bufferB byte[]
     * @return >0 前者大，=0相同 <0 后者大
     */
    protected int compareBytes(byte[] bufferA
                               ,byte[] bufferB)
    {
        // Compares signed byte values, so 0x80 (-128) sorts below 0x7F. When one array is a prefix
        // of the other, the shorter one is smaller: {1,2} against {1,2,3} gives -1.
        int iLenA = bufferA.length;
        int iLenB = bufferB.length;
        for (int i=0;( i < iLenA) && ( i < iLenB);i++)
        {
            if (bufferA[i] < bufferB[i])
            {
                return -1;
            }else if (bufferA[i] > bufferB[i])
            {
                return 1;
            }
        }
        if (iLenA < iLenB)
        {
            return -1;
        }else if (iLenA > iLenB)
        {
            return 1;
        }else{
            return 0;
        }
    }
        
    /**
     * 将buf里面的数据转换为十六进制字符串
     * @param buf byte[]
     * @return 生成的字符串，ASCII
     */
    protected String bytesToHexString(byte[] buf)
    {
        int i = 0;
        int iRow = 0;
        StringBuffer strBuffer = new StringBuffer();
        try{
            for(;i< buf.length;i++)
            {
                // Integer.toHexString of a negative byte gives eight digits; -1 gives ffffffff.
                // Prefixing 0 and keeping the last two characters yields ff, and 5 becomes 05.
                String c = "0"+Integer.toHexString(buf[i]);
                strBuffer.append(c.substring(c.length()-2));
                strBuffer.append(" ");
                iRow ++;
                // Two extra spaces split each row after 8 bytes, and a CRLF ends the row after 16.
                if (iRow == 8)
                {
                    strBuffer.append("  ");
                }
                if (iRow == 16)
                {
                    strBuffer.append("\r\n");
                    iRow = 0;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return strBuffer.toString();
    }

    /**
     * 清空缓冲区
     * @return int
     */
    protected int clearBuffer()
    {
        // Empties the byte and text buffers together under one lock. onClose and
        // sendDataAfterClearBuffer rely on this.
        synchronized(bufferLock){
            try{
                this.strBuffer.delete(0,this.strBuffer.length());
                this.recvBuffer.clear();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * 清空 String字符缓冲区
     * @return int
     */
    public int clearStringBuffer()
    {
        // Leaves recvBuffer as it is.
        synchronized(bufferLock){
            try{
                strBuffer.delete(0,strBuffer.length());
            }catch (Exception e){
                e.printStackTrace();                
            }
        }
        return 0;
    }
    
    /**
     * 清空当前socket缓冲区。
     */
    public synchronized void clearSocketBuffer()
    {
        // Takes the object monitor before bufferLock, the same order run() uses around reads.
        this.clearBuffer();
    }
    
    protected int deleteStringBuffer(String delStr)
    {
        // Returns -1 for null or empty text, otherwise 0 even if nothing was found.
        if (delStr == null || delStr.equals(""))
        {
            return -1;
        }

        synchronized(bufferLock){
            try{
                // Deletes the first occurrence only. When the text is absent, indexOf gives -1 and
                // delete throws; the catch then leaves strBuffer unchanged.
                strBuffer.delete(strBuffer.indexOf(delStr),strBuffer.indexOf(delStr)+delStr.length());
            }catch (Exception e){
                e.printStackTrace();                
            }
        }
        return 0;
    }    
    
    /**
     * 从缓冲区取走指定位置长度的数据
     * @param pos int 开始位置
     * @param len int
     * @return 成功时返回0
     *        失败时返回负值 
     */
    protected int deleteBuffer(int pos, int len)
    {
        // The range must lie within the held bytes. Example: with 7 bytes ABCDEFG,
        // deleteBuffer(2,3) keeps AB and FG and leaves position 4.
        if (pos < 0 || len < 0 || (pos+len) > getLengthOfBuffer())
        {
            return -1;
        }else
        {
            synchronized(bufferLock){
                int oldLen = getLengthOfBuffer();
                try{
                    byte[] tmp = new byte[pos];
                    recvBuffer.position(0);
                    recvBuffer.get(tmp,0,pos);
                    byte[] tmpAppend = new byte[oldLen-pos-len];

                    recvBuffer.position(pos+len);
                    recvBuffer.get(tmpAppend,0,oldLen-pos-len);
                    // clear() followed by two puts rebuilds the data from index 0, so the position
                    // ends at oldLen - len.
                    recvBuffer.clear();
                    recvBuffer.put(tmp);
                    recvBuffer.put(tmpAppend);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            return 0;
        }
    }


    /**
     * 返回缓冲区里面的数据长度
     * @return int
     */
    protected int getLengthOfBuffer()
    {
        synchronized(bufferLock){
            try{
                // The position is the held byte count, by the rule that every writer of recvBuffer
                // keeps.
                return this.recvBuffer.position();
            }catch (RuntimeException re){
                re.printStackTrace();
            }
            return 0;
        }
    }

    /**
     * 从缓冲区指定位置读取数据，长度为缓冲区数据长度
     * @param pos int 开始位置
     * @return byte[]
     */
    protected byte[] getBytesFromBuffer(int pos)
    {
        synchronized(bufferLock){
            // Every caller in this class passes 0, which returns exactly the held bytes.
            return getBytesFromBuffer(pos,getLengthOfBuffer());
        }
    }

    /**
     * 从缓冲区读取指定偏移量长度的数据（不移出）
     * @param offset int 偏移量
     * @param nLen int 长度
     * @return 长度为nLen的数据，读取失败时未读到的部分为0
     */
    protected byte[] getBytesFromBuffer(int offset
                                        ,int   nLen)
    {
        synchronized(bufferLock){
            if (offset < 0)
            {
                offset = 0;
            }
            if (nLen < 0)
            {
                nLen = 0;
            }
            byte[] ret = new byte[nLen];
            try{
                // The position is saved and restored because it records the held length; leaving
                // it moved would change getLengthOfBuffer.
                int oldPos = recvBuffer.position(); //保存旧的可读写位置
                recvBuffer.position(offset);
                recvBuffer.get(ret,0,nLen);
                recvBuffer.position(oldPos);
            }catch (Exception e){
                e.printStackTrace();
            }
            return ret;
        }
    }
    
    /**
     * 
     * 从缓冲区获取接收到的消息.
     * @param strBuf 接收到的消息
     * @param timeOut 超时时间ms
     * @return int <0,error,>=0,接收到的字符数.
     */
    protected int rcvStrMsg(StringBuffer strBuf,int timeOut)
    {
        synchronized(connLock){
            // Returns -1 unless the state is 2.
            if (!isConnected())
            {
                return -1;
            }
            int tmpCnt = 0;
            try{
                synchronized(bufferLock){
                    // Text already waiting is taken without any wait. The result is strBuf's total
                    // length, including any text it held before the call, and receive() relies on
                    // that.
                    if (this.strBuffer.length() > 0)
                    {
                        strBuf.append(strBuffer.toString());
                        strBuffer.delete(0,strBuffer.length());
                        return strBuf.length();
                    }
                }
                int evt = 0;
                // A negative result from waitEvent is treated as no data and gives 0.
                evt = recvEvent.waitEvent(timeOut);
                if (evt < 0)
                {
                    return 0;
                }else
                {
                    synchronized(bufferLock){
                        // After a wake-up the text is drained even if it is empty; the result is
                        // then strBuf's earlier length.
                        strBuf.append(strBuffer.toString());
                        strBuffer.delete(0,strBuffer.length());
                        tmpCnt = strBuf.length();
                    }
                    return tmpCnt;
                }
            }catch (Exception e){
                e.printStackTrace();
                return -2;
            }
        }
    }

    /**
     * Moves as many bytes from the front of recvBuffer as recvByteBuf has free space for, and
     * removes them from recvBuffer. The result is recvByteBuf's position, not the count moved.
     * Example: 300 bytes held and an empty 256-byte target move 256 and leave 44. dealMsg as
     * written clears recvBuffer after every read in run(), so bytes stay here only when dealMsg is
     * overridden to keep them.
     */
    protected int rcvByteMsg(ByteBuffer recvByteBuf,int timeOut)
    {
        synchronized(connLock){
            if (!isConnected())
            {
                return -1;
            }
            int tmpCnt = 0;
            try{
                synchronized(bufferLock){
                    if (this.recvBuffer.position() > 0)
                    {//缓冲区已经有数据
                        int iLen = 0;
                        if (recvByteBuf.capacity() - recvByteBuf.position() < this.recvBuffer.position() )
                        {//接收缓冲区的空间不够，以接收缓冲区为准
                            iLen = recvByteBuf.capacity() - recvByteBuf.position() ;
                        }else
                        {//接收缓冲区够用
                            iLen = this.recvBuffer.position();
                        }
                         recvByteBuf.put(getBytesFromBuffer(0,iLen));
                         tmpCnt = recvByteBuf.position();
                         deleteBuffer(0,iLen);
                         return tmpCnt;
                     }    
                }
                int evt = 0;
                evt = recvEvent.waitEvent(timeOut);
                if (evt < 0)
                {
                    return 0;
                }else
                {
                    synchronized(bufferLock){
                        if (this.recvBuffer.position() > 0)
                        {//缓冲区已经有数据
                            int iLen = 0;
                            if (recvByteBuf.capacity() - recvByteBuf.position() < this.recvBuffer.position() )
                            {//接收缓冲区的空间不够，以接收缓冲区为准
                                iLen = recvByteBuf.capacity() - recvByteBuf.position() ;
                            }else
                            {//接收缓冲区够用
                                iLen = this.recvBuffer.position();
                            }
                            recvByteBuf.put(getBytesFromBuffer(0,iLen));
                            deleteBuffer(0,iLen);
                            tmpCnt = recvByteBuf.position();;
                        }else
                        {
                            // Woken with nothing held, this returns 0 even if recvByteBuf already
                            // held data.
                            return 0;
                        }
                        return tmpCnt;
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
                return -2;
            }
        }
    }
    
    public int send(String data){
        // Encodes with the platform default charset and writes at once, bypassing the send queue.
        return sendMsg(data.getBytes());
    }
    
    public synchronized int sendDataAfterClearBuffer(String data){
        // Both receive buffers are cleared first, so a following receive sees only data read after
        // the clear.
        this.clearBuffer();
        return sendMsg(data.getBytes());    
    }
    
    /**
     * 获得操作权限后发送数据
     * @return 包含returnCode的结果
     */
    protected Map executeOpt(byte[] arg,int maxWaitTime){
        Properties optInfo = new Properties();
        int iRet = 0;
        // Waits up to maxWaitTime for a permit, sends, and hands the permit back. A timed-out wait
        // sends nothing and gives returnCode -1. The result is a Properties object with the code
        // stored as a string.
        iRet = waitEventForSyncOpt(maxWaitTime); 
        if (iRet >= 0)
        {//获得了允许操作的权限
            int ret = sendMsg(arg);
            optInfo.setProperty("returnCode",ret+"");
            //操作完后，唤醒其他相同类型的同步操作，提高效率
            setEventForSyncOpt();
        }else
        {
            optInfo.setProperty("returnCode","-1");
        }
        return optInfo;
        
    }

    /**
     * 接收一条有效的消息
     * @param maxWaitTime int 超过指定时间，返回。
     * @return int -1 出现错误
     *             -2 超时后还没有收到有效消息
     *             >=0,消息长度
     */
    public int receive(StringBuffer msgBuf,int maxWaitTime){
        // With no flags and no length limit, endPos never reaches 0 or more. This therefore waits
        // the full maxWaitTime and returns -2, leaving all received text in msgBuf.
        return receive(msgBuf,null,null,-1,maxWaitTime);
    }    
    
    /**
     * 接收一条有效的消息
     * @param maxWaitTime int 超过指定时间，返回。
     * @return int -1 出现错误
     *             -2 超时后还没有收到有效消息
     *             >=0,消息长度
     */
    public int receive(StringBuffer msgBuf,String endFlag,int maxWaitTime){
        // The end flag is searched for from index 0 of msgBuf.
        return receive(msgBuf,null,endFlag,-1,maxWaitTime);
    }
    
    /**
     * 接收一条有效的消息
     * @param msgBuf StringBuffer 一个有效消息
     * @param startFlag String
     * @param endFlange String
     * @param maxWaitTime int 超过指定时间，返回。
     * @return int -1 出现错误
     *             -2 超时后还没有收到有效消息
     *             >=0,消息长度
     */
    public int receive(StringBuffer msgBuf
                       ,String startFlag
                       ,String endFlag
                       ,int maxWaitTime){
        return receive(msgBuf,startFlag,endFlag,-1,maxWaitTime);
    }
    
    /**
     * 接收一条有效的消息
     * @param msgBuf StringBuffer 一个有效消息
     * @param startFlag String
     * @param endFlange String
     * @param maxLength int >0时，当len达到此数，返回。
     * @param maxWaitTime int 超过指定时间，返回。
     * @return int -1 出现错误
     *             -2 超时后还没有收到有效消息
     *             >=0,消息长度
     */
    public int receive(StringBuffer msgBuf
                       ,String startFlag
                       ,String endFlag
                       ,int maxLength
                       ,int maxWaitTime){
        log(LOG_DEBUG,"receive("+startFlag+","+endFlag+","+maxLength+","+maxWaitTime+") begin...");
        RtsTimer   timer = new RtsTimer(); //超时退出
        int len    = 0;
        int tmpCnt = 0;
        boolean isGetMsg = false;
        int startPos   = 0;
        int endPos     = 0;
        // connLock is held for the whole wait, so close() and other receives block until this
        // returns.
        synchronized(connLock){
            timer.setTimer(maxWaitTime);
            while (!timer.isTimeout())
            {//等待数据
                tmpCnt = rcvStrMsg(msgBuf,500);
                log(LOG_DEBUG,"socketCon.rcvStrMsg["+ msgBuf.toString()+"],tmpCnt = "+tmpCnt+".");
                if (tmpCnt < 0)
                {//未连接或出现异常
                    len = -1;
                    break;//结束循环
                }else if (tmpCnt > 0)
                {
                    // rcvStrMsg returns msgBuf's total length, so len and the flag search cover
                    // everything appended so far, including text msgBuf held on entry.
                    len = tmpCnt; //rcvStrMsg返回msgBuf的总长度
                    
                    startPos = -1;
                    endPos = -1;
                    if (startFlag == null || startFlag.equals(""))
                    {//未指定开始标记，从第0个开始找
                        startPos = 0;
                    }else
                    {
                        startPos = msgBuf.indexOf(startFlag);
                    }
                    // Example: startFlag <A>, endFlag </A> and msgBuf xx<A>1</A> give startPos 2
                    // and endPos 6, and receive returns 10: the whole buffer, prefix included.
                    if (startPos >= 0 && endFlag != null && !endFlag.equals(""))
                    {//找到开始标志，查找结束标志
                        endPos = msgBuf.indexOf(endFlag,startPos);
                    }
                    if (endPos >= 0)
                    {//找到完整的消息
                        isGetMsg = true;
                        break;
                    }else
                    {
                        //当前接收到的数量超过指定数量
                        if (maxLength > 0 && len >= maxLength)
                        {//当len接收数量达到所设定的len，也算是接收到消息
                            isGetMsg = true;
                            break;
                        }
                    }
                }
            }
        }
        //消息处理......
        if (isGetMsg)
        {//找到有效消息，返回len
            len = msgBuf.length();
        }else
        {//接收超时，返回-2
            // -1 comes only from rcvStrMsg failing, either because the link is not logged in or
            // because of an exception. Otherwise the deadline passed without a complete message.
            if (len < 0)
            {//出现错误
                len = -1;
            }else
            {//正常超时退出
                len = -2;
            }
        }
        return len;
    }   

    /**
     * 接收一条有效的消息并放入到接收缓冲区
     * @param maxWaitTime int 超过指定时间，返回。
     * @return int -1 出现错误
     *             -2 超时后还没有收到有效消息
     *             >=0,消息长度
     */
    public HashMap receive(ByteBuffer startFlag
                       ,ByteBuffer endFlag
                       ,int maxLength
                       ,int maxWaitTime)
    {
        // Each flag is a ByteBuffer whose bytes 0 to position-1 form the flag; a null flag or
        // position 0 means none. Each round moves up to 256 bytes from recvBuffer into
        // recvByteBuf, which starts at 2048 bytes and grows as needed. The map holds returnCode,
        // the buffer, startPos, endPos and len.
        log(LOG_DEBUG,"receive(...,...,"+maxLength+","+maxWaitTime+") begin...");
        int len    = 0;
        int tmpCnt = 0;
        boolean isGetMsg = false;
        int startPos   = 0;
        int endPos     = 0;
        HashMap ret = new HashMap();
        ByteBuffer  recvByteBuf   = ByteBuffer.allocate(2048);
        recvByteBuf.clear();
        ret.put("returnCode",new Integer(0));
        ret.put("recvByteBuf",recvByteBuf);
        ret.put("startPos",new Integer(0));
        ret.put("endPos",new Integer(0));
        ret.put("len",new Integer(0));
        try{
            RtsTimer   timer = new RtsTimer(); //超时退出
            synchronized(connLock){
                timer.setTimer(maxWaitTime);
                while (!timer.isTimeout())
                {//等待数据
                    ByteBuffer  msgBuf        = ByteBuffer.allocate(256);
                    msgBuf.clear();
                    tmpCnt = rcvByteMsg(msgBuf,500);
                    int p1 =  recvByteBuf.position();
                    
                    // Growth is checked before tmpCnt, and a negative tmpCnt never triggers it.
                    // ret is updated so the caller gets the new buffer. Example: 2040 bytes held
                    // and 20 new ones give a 2080-byte buffer.
                    if (recvByteBuf.capacity() - p1 < tmpCnt)
                    {//空间不足，重新分配空间
                        ByteBuffer newData = ByteBuffer.allocate(p1+tmpCnt+20);
                        newData.clear();
                        recvByteBuf.flip();
                        newData.put(recvByteBuf);
                        recvByteBuf.clear();
                        recvByteBuf = newData;
                        ret.put("recvByteBuf",recvByteBuf);
                    }
                    
                    if (tmpCnt > 0)
                    {
                        recvByteBuf.position(p1);
                        // rcvByteMsg returned msgBuf's position, so tmpCnt is the count just
                        // moved, and flip exposes exactly those bytes.
                        msgBuf.flip();
                        recvByteBuf.put(msgBuf);
                    }
                    log(LOG_DEBUG,"socketCon.rcvByteMsg return "+tmpCnt+"."
                        +"recvByteBuf.position()="+recvByteBuf.position());
                    if (tmpCnt < 0)
                    {//未连接或出现异常
                        len = -1;
                        break;//结束循环
                    }else if (tmpCnt == 0)
                    {
                        continue;
                    }
                     
                    startPos = -1;
                    endPos   = -1;
                    // len adds up every count moved, while startPos and endPos are searched again
                    // from scratch each round.
                    len += tmpCnt;
                     
                    if (startFlag == null || startFlag.position() <=0)
                    {//未指定开始标记
                        startPos = 0;
                    }else
                    {
                        if (recvByteBuf.position() >= startFlag.position())
                        {
                            byte[] flagBytes = new byte[startFlag.position()];
                            byte[] tmpFlagBytes = new byte[startFlag.position()];
                            // Each flag's position is restored after it is read, because that
                            // position is its length.
                            startFlag.position(0);
                            startFlag.get(flagBytes,0,flagBytes.length);
                            startFlag.position(flagBytes.length);
                            // The start flag is searched for over the whole accumulated buffer on
                            // every round.
                            for (int m = 0;m <= (recvByteBuf.position() - flagBytes.length);m++)
                            {
                                int oldPos = recvByteBuf.position();
                                recvByteBuf.position(m);
                                recvByteBuf.get(tmpFlagBytes,0,startFlag.position());
                                recvByteBuf.position(oldPos);
                                if (compareBytes(flagBytes,tmpFlagBytes) == 0)
                                {//找到开始标志
                                    startPos = m;
                                    break;
                                }
                            }
                        }
                    }
                     
                    if (startPos >= 0)
                    {//找到开始标志
                        if (endFlag == null || endFlag.position() <= 0)
                        {//没有指定结束符
                            // Without an end flag, endPos is 0, so the first round with data
                            // succeeds. The String version of receive behaves differently here.
                            endPos = 0;
                        }else
                        {
                            if ((recvByteBuf.position()-startPos) >= endFlag.position())
                            {
                                byte[] flagBytes = new byte[endFlag.position()];
                                byte[] tmpFlagBytes = new byte[endFlag.position()];
                                endFlag.position(0);
                                endFlag.get(flagBytes);
                                endFlag.position(flagBytes.length);
                                // endPos is where the end flag begins, not where it ends. Example:
                                // start flag 02 and end flag 03 over bytes 02 41 42 03 give
                                // startPos 0, endPos 3 and returnCode 4.
                                for (int m = startPos;m <= (recvByteBuf.position() - flagBytes.length);m++)
                                {
                                    int oldPos = recvByteBuf.position();
                                    recvByteBuf.position(m);
                                    recvByteBuf.get(tmpFlagBytes,0,endFlag.position());
                                    recvByteBuf.position(oldPos);
                                    if (compareBytes(flagBytes,tmpFlagBytes) == 0)
                                    {//找到结束标志
                                        endPos = m;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    
                    ret.put("startPos",new Integer(startPos));
                    ret.put("endPos",new Integer(endPos));
                    ret.put("len",new Integer(len));
                    if (endPos >= 0)
                    {//找到完整的消息
                        isGetMsg = true;
                        break;
                    }else
                    {
                        //当前接收到的数量超过指定数量
                        if (maxLength > 0 && len >= maxLength)
                        {//当len接收数量达到所设定的len，也算是接收到消息
                            isGetMsg = true;
                            break;
                        } 
                    }
                    
                }
            }
            //消息处理......
            if (isGetMsg)
            {//找到有效消息，返回len
                // On success, returnCode is the number of bytes in recvByteBuf.
                len = recvByteBuf.position();
                log(LOG_DEBUG,"receive(...,...,"+maxLength+","+maxWaitTime+") return "+len+".");
                ret.put("returnCode",new Integer(len));
            }else
            {//接收超时，返回-2
                if (len < 0)
                {//出现错误
                    len = -1;
                    log(LOG_DEBUG,"receive(...,...,"+maxLength+","+maxWaitTime+") return -1.");
                }else
                {//正常超时退出
                    len = -2;
                    log(LOG_DEBUG,"receive(...,...,"+maxLength+","+maxWaitTime+") return -2.");
                }
                ret.put("returnCode",new Integer(len));
            }
        }catch (Exception e){
            e.printStackTrace();
            log(LOG_DEBUG,"receive(...,...,"+maxLength+","+maxWaitTime+") return -1;");
            // An exception anywhere gives returnCode -1; the other entries keep their last values.
            ret.put("returnCode",new Integer(-1));    
        }
        return ret;
    }   
    
    protected synchronized void log(int logType,String msg)
    {
        // LOG_MAIN is tested first, so a value carrying both bits, such as 0x03, logs at info.
        if ((logType & LOG_MAIN) == LOG_MAIN)
        {
            logger.info(msg);
            return;
        }
        if ((logType & LOG_CONNECT_ERR) == LOG_CONNECT_ERR)
        {
            logger.error(msg);
            return;
        }
        logger.debug(msg);
    }

    protected synchronized void log(int logType, Throwable t,String msg)
    {
        // Appends the throwable's toString, not its stack trace.
        log(logType,msg+"\r\n"+"(异常:"+t.toString()+")");
    }
 
    protected synchronized void setName(String name)
    {
        this.name = name;
    }
    
    protected synchronized void setGroup(String group)
    {
        // A null group is ignored and the previous value kept.
        if (group != null)
        {
            this.group = group;
        }
    }
    
    public synchronized void setRemoteIp(String remoteIP)
    {
        this.remoteIp = remoteIP;
    }

    public synchronized void setRemotePort(int remotePort)
    {
        this.remotePort = remotePort;
    }

    /**
     * Milliseconds. A value of 0 or less turns off sending and the reply timeout, and makes this
     * side answer received heartbeats.
     */
    public synchronized void setHeartBeatTime(int heartBeatTime)
    {
        this.heartBeatTime = heartBeatTime;
    }

    public synchronized void setHeartBeatOkString(String heartBeatOkString)
    {
        this.heartBeatOkString = heartBeatOkString;
    }

    public synchronized void setRegisterFailString(String registerFailString)
    {
        this.registerFailString = registerFailString;
    }


    public synchronized void setRegisterOkString(String registerOkString)
    {
        this.registerOkString = registerOkString;
    }


    public synchronized void setRegisterString(String registerString)
    {
        this.registerString = registerString;
    }


    public synchronized void setHeartBeatString(String heartBeatString)
    {
        this.heartBeatString = heartBeatString;
    }


    /**
     * Milliseconds. A value of 0 or less turns the no-data check off.
     */
    public synchronized void setMaxTimeOfNoMsg(int maxTimeOfNoMsg)
    {
        this.maxTimeOfNoMsg = maxTimeOfNoMsg;
    }

    public synchronized void setLog(Logger log)
    {
        this.logger = log;
    }
    
    public synchronized String getName()
    {
        return this.name;
    }
    
    public synchronized String getGroup()
    {
        return this.group;
    }

    public synchronized String getRemoteIp()
    {
        return remoteIp;
    }


    /**
     * Example: a link started at 1000 ms and closed at 6000 ms gives 5000. While endTime is 0 it
     * counts up to now. startTime is reset by connection(), start() and a completed dial.
     */
    public synchronized long getKeepTime()
    {
        if (this.endTime > 0)
        {
            return this.endTime - this.startTime;
        }else
        {
            return (new Date().getTime()) - this.startTime;
        }
    }

    public synchronized int getRemotePort()
    {
        return remotePort;
    }


    public synchronized String getLocalIp()
    {
        return localHost;
    }

    public synchronized int getLocalPort()
    {
        return localPort;
    }


    public synchronized long  getEndTime()
    {
        return this.endTime;
    }

    /**
     * Read under stateLock, the same lock every write of the state uses.
     */
    public int getState() {
    	synchronized(stateLock){
    		return state;
    	}
    }


    public synchronized long getStartTime()
    {
        return startTime;
    }


    
    /**
     * 
     * 阻塞指定的时间.
     * @param maxWaitTime int 阻塞时间，0不阻塞，<0一直阻塞
     * @return int 0,等待成功，-1，等待超时返回
     */
    protected int waitEventForSyncOpt(int maxWaitTime)
    {
        log(LOG_DEBUG,"eventOpt.waitEvent("+maxWaitTime+") begin ...");
        RtsTimer timer = new RtsTimer();
        timer.setTimer(maxWaitTime);
        // Takes a permit by decrementing availableOptCount under optLock. Between tries it waits
        // on optEvent with a 500 ms timeout, holding no lock.
        while (!timer.isTimeout())
        {
            synchronized (optLock){
                if (this.availableOptCount > 0)
                {
                    this.availableOptCount--; 
                    log(LOG_DEBUG,"eventOpt.waitEvent("+maxWaitTime+") return 0.availableOptCount = "+this.availableOptCount);
                    return 0;
                }
            }
            // The wait holds no lock, so setEventForSyncOpt can give a permit back meanwhile.
            optEvent.waitEvent(500);
        }
        log(LOG_DEBUG,"eventOpt.waitEvent("+maxWaitTime+") return -1.availableOptCount = " +this.availableOptCount);
        return -1;
     }

    /**
     * 释放一个操作权限，并唤醒等待的操作
     */
    protected void setEventForSyncOpt()
    {
        synchronized(optLock){
            // The cap keeps extra releases, such as the one at thread start, from raising the
            // count past maxOptCount. Example: with a maximum of 1, a count of 1 stays 1 and a
            // count of 0 becomes 1.
            if (this.availableOptCount < this.maxOptCount)
            {
                this.availableOptCount++;
            }
            this.optEvent.setEvent();
        }
    }
        
    /**
     * 查询消息
     * 取得某条消息在缓冲区当中的结束位置。
     * @param frameFlag String 某消息的尾部标识，如:</MAP>
     * @return int >=0，该条消息在缓冲区中的结束位置
     *             -1，没有找到有效消息
     */
    protected int getEndPosForOneMsg(String frameFlag)
    {
        try{
            // Scans recvBuffer for the flag's default-charset bytes without removing anything, and
            // returns the index just past the first match. A null flag throws inside the try and
            // gives -1. Example: <MAP>a</MAP>x with </MAP> finds it at 6 and returns 12.
            byte[] frameFlagBuffer = frameFlag.getBytes();
            int len = frameFlagBuffer.length;
            int startPos = 0;
            synchronized (bufferLock){
                int bufferCnt = recvBuffer.position();
                byte[] buffer = new byte[len];
                int oldPos = recvBuffer.position();
                for (;startPos+len<=bufferCnt;startPos++)
                {//开始找
                    recvBuffer.position(startPos);
                    recvBuffer.get(buffer,0,len);
                    if (compareBytes(buffer,frameFlagBuffer) == 0)
                    {//找到有效字符串
                        recvBuffer.position(oldPos);//还原position
                        return startPos + len;
                    }
                }
                recvBuffer.position(oldPos);//还原position
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return -1;
            
    }


    protected String getExpressionMode() {
    	return this.expressionMode;
    }
    
    protected void setExpressionMode(String mode) {
    	// Names are accepted in any letter case and stored as given, but only the exact spelling
    	// regexMode turns on regex matching. Unknown names leave the mode unchanged.
    	if (mode.equalsIgnoreCase("original") 
    			|| mode.equalsIgnoreCase("hexMode")
    			|| mode.equalsIgnoreCase("regexMode"))
    	{
    		this.expressionMode = mode;
    	}
    }

    protected String getRegisterFailString() {
    	return this.registerFailString;
    }

    protected String getRegisterOkString() {
    	return this.registerOkString;
    }

    protected String getRegisterString() {
    	return this.registerString;
    }

    /**
     * Set by run() on each registerOkString or registerFailString match.
     */
    protected String getRegisterReplyString() {
    	return this.registerReplyString;
    }
    
    protected void setRegisterReplyString(String registerReplyString) {
    	this.registerReplyString = registerReplyString;
    }
    
    /**
     * Set by run() each time a registerString frame is matched, just before onRegister is called.
     */
    protected String getRegisterFactString() {
    	return this.registerFactString;
    }

    protected void setRegisterFactString(String registerFactString) {
    	this.registerFactString = registerFactString;
    }
    

    protected String getHeartBeatOkString() {
    	return this.heartBeatOkString;
    }
}
