/*
 * Runs the AirPlay receiver: it starts the HTTP playback and slideshow servers and the RAOP
 * server, publishes airplay and RAOP records over mDNS, and converts playback codes for the HTTP
 * server. startAirPlayService brings up the servers and discovery in a fixed order.
 * stopAirPlayService only withdraws the records and leaves the rest of the teardown to the 104
 * event or to CloseTimeoutTask. onServiceState is the single funnel for state changes and forwards
 * each accepted state to the outer listener. The discovery, listener, helper and state fields are
 * package-visible because the timer tasks read and change them under this object's monitor.
 */
package com.tv.aplay.protocol;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.common.utils.DeviceInfo;
import com.common.utils.Logger;
import com.common.utils.ServerConfig;
import com.tv.aplay.registry.AirPlayRegistry;
import com.tv.aplay.discovery.ServiceDiscovery;
import com.tv.aplay.discovery.ServiceInfo;
import com.tv.aplay.discovery.mdns.MdnsServiceInfo;
import com.tv.aplay.http.AirPlayHttpServer;
import com.tv.aplay.http.PlayState;
import com.tv.aplay.http.ServerException;
import com.tv.aplay.listener.ConnectionHandler;
import com.tv.aplay.listener.TunesServer;
import com.tv.aplay.protocol.message.AirPlayRequest;
import com.tv.aplay.protocol.message.ServerCommand;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Owns the mDNS registration, the playback, slideshow and RAOP servers, and the discovery state machine. The
 * states are 1 (starting), 101 (discovering), 2 (opened), 103 (stopping) and 4 (closed), driven by
 * the helper's 102 and 104 events or by the timeout tasks.
 */
public class ProtocolModel implements ServiceStateListener, ConnectionHandler {
	private Context context;
	
	ServiceDiscovery discovery = null;
	private AirPlayHttpServer playbackServer = null;
	ServiceInfo airplayDevice = null;
	private ServiceInfo raopDevice = null;
	private WifiManager.MulticastLock multicastLock;
	ServiceStateListener listener = null;
	/**
	 * The last accepted state, which onServiceState or a timeout task sets; onServiceState drops
	 * an event equal to it.
	 */
	int discoveryState = 0;

	/**
	 * Base port for the playback server. startPlaybackSession adds the offset of the first port
	 * that binds, and createAirplayDevice publishes the result.
	 */
	private int airplayPort = 7000;
	private Timer startTimer = null;
	private Timer closeTimer = null;
	AirplayDiscoveryHelper helper = null;
	/**
	 * Both flags are guarded by this object's monitor: opened is the point at which the start path
	 * counts as finished for StartTimeoutTask and the 102 event, and closed plays the same part on
	 * the stop path.
	 */
	private boolean opened = false;
	private boolean closed = false;
	
	private TunesServer tunesServer = null;
	/**
	 * Empty until resolveMacAddress first runs; after that every call returns the cached value, so
	 * a random address stays fixed for this model's life.
	 */
	private String macCache = "";
	
    private AirPlayHttpServer slideshowServer = null;
    private int photoPort = 7100;
    private Timer announceTimer = null;
    private TimerTask announceTask = null;
	
    synchronized void setOpened(boolean b) {
        opened = b;
    }
    
    synchronized void setClosed(boolean b) {
        closed = b;
    }
    
    /**
     * Maps the app's numeric play codes to PlayState; any code not listed falls through to
     * STOPPED, the same result as 1004.
     */
    private PlayState toPlayState(int state) {
        PlayState playstate = PlayState.STOPPED;
        switch (state) {
            case 1005:
                playstate = PlayState.PHOTO_STOPPED;
                break;
            
            case 1001:
                playstate = PlayState.LOADING;
                break;
            
            case 1002:
                playstate = PlayState.PLAYING;
                break;
            
            case 1003:
                playstate = PlayState.PAUSED;
                break;
            
            case 1004:
                playstate = PlayState.STOPPED;
                break;

            case 1006:
                playstate = PlayState.DO_NOTHING;
                break;
            case 1007:
                playstate = PlayState.SLIDESHOW_PLAYING;
                break;
            
            case 8388810:
                playstate = PlayState.SLIDESHOW_GETDATA;
                break;

            case 1008:
                playstate = PlayState.SLIDESHOW_STOPPED;
                break;
            default:
                break;
        }
        return playstate;
    }
    
    public ProtocolModel(Context context) {
    	this.context = context;
    }
    
	/**
	 * The multicast lock is created once but acquired on every call, and it lets the Wi-Fi
	 * interface pass the multicast packets that mDNS needs. The mDNS discovery is created only if
	 * missing.
	 */
	private void acquireLocks() throws IOException {
		if(multicastLock == null){
			WifiManager mng = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			multicastLock = mng.createMulticastLock(ProtocolModel.class.getSimpleName());
		}
		multicastLock.acquire();
		if(discovery == null){
			discovery = ServiceDiscovery.create("mDNS");
		}
	}
	
	/**
	 * If close throws, discovery keeps its reference; the multicast lock is released in either
	 * case.
	 */
	final void closeDiscovery() {
		if (discovery != null) {
			try {
				discovery.close();
				discovery = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if (multicastLock != null)
			multicastLock.release();
	}
	
	/**
	 * Nulls both fields because a cancelled java.util.Timer cannot schedule again; the next 102
	 * event then builds a fresh timer and task.
	 */
	private void cancelAnnounceTimer() {
        if (announceTask != null) {
            announceTask.cancel();
            announceTask = null;
        }

        if (announceTimer != null) {
            announceTimer.cancel();
            announceTimer.purge();
            announceTimer = null;
        }
	}
	
	/**
	 * The record's port is airplayPort as it stands now, so this must run after
	 * startPlaybackSession has bound its port.
	 */
	private ServiceInfo createAirplayDevice() {
		//注册服务
		ServiceInfo service = MdnsServiceInfo.createAirplayInfo();
		service.setPort(airplayPort);
		String mac = getMacAddress();
		Logger.debug("ProtocolModel", "put mac address : ==" + mac + "==");
		service.getProperties().put("deviceid", mac);
		service.setName(ServerConfig.getInstance(context).getNickname());
		
		return service;
	}
	
	/**
	 * The name is the byte-reversed MAC without colons, an @ and the nickname; for example, a
	 * device MAC of AA:BB:CC:DD:EE:FF gives FFEEDDCCBBAA@ followed by the nickname. The port is
	 * filled in later by startTunesServer.
	 */
	private ServiceInfo createRaopDevice() {
		ServiceInfo service = MdnsServiceInfo.createRaopInfo();
		String mac = getMacAddress();
		Logger.debug("ProtocolModel", "mac address : ==" + mac + "==");
		mac = mac.replace(":", "");
		
		service.setName(mac+"@"+ServerConfig.getInstance(context).getNickname());
		
		return service;
	}
	
    /**
     * Reverses the colon-separated groups, so AA:BB:CC:DD:EE:FF becomes FF:EE:DD:CC:BB:AA. A value
     * with no colons comes back unchanged, and a null one falls back to null.
     */
    private String getMacAddress() {
        String mac1 = resolveMacAddress();
        String mac2 = "";
        if (mac1 != null) {
            String[] items = mac1.split(":");
            for (int i = items.length - 1; i >= 0; i--) {
                mac2 += items[i];
                if (i > 0)
                    mac2 += ":";
            }
        }
        if (mac2 == null || mac2.length() <= 0)
            mac2 = mac1;

        return mac2;
    }

    /**
     * Uses the device MAC. When that is blank, it builds an address from the first 12 hex digits
     * of a random UUID, upper-cased and paired: 1a2b3c4d-5e6f... becomes 1A:2B:3C:4D:5E:6F. A
     * fixed address is used if that step throws.
     */
    private String resolveMacAddress() {
        String macAddress = "";
        if (macCache.length() > 0) {
            macAddress = macCache;
        } else {
            macAddress = new DeviceInfo(context).getDeviceMac();
            if (macAddress == null || macAddress.trim().equals("")) {
                try {
                    String mac = UUID.randomUUID().toString();
                    mac = mac.toUpperCase().replaceAll("-", "").substring(0, 12);
                    StringBuffer sb = new StringBuffer();
                    for (int i = 0; i < 6; i++) {
                        if (i != 5) {
                            sb.append(mac.substring(2 * i, (2 * i) + 2)).append(":");
                        } else {
                            sb.append(mac.substring(2 * i, (2 * i) + 2));
                        }
                    }
                    macAddress = sb.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                    macAddress = "58:55:CA:1A:E1:88";
                }
                Logger.debug("ProtocolModel", "use uuid mac address : " + macAddress);
            }

            macCache = macAddress;
        }
        return macAddress;
    }
	
	final synchronized boolean isOpened() {
		return opened;
	}
	
	final synchronized boolean isClosed() {
		return closed;
	}
	
	/**
	 * Cancels, purges and nulls the timer so startDiscovery can create a new one, since a
	 * cancelled Timer cannot be reused.
	 */
	final void cancelStartTimer() {
		if (startTimer != null) {
			startTimer.cancel();
			startTimer.purge();
			startTimer = null;
		}
	}
	
	final void cancelCloseTimer() {
		if (closeTimer != null) {
			closeTimer.cancel();
			closeTimer.purge();
			closeTimer = null;
		}
	}
	
    @Override
    public int lookupPort(String dmapId) {
        int remotePort = 0;
        if (null != dmapId && dmapId.length() > 0 && null != discovery) {
            ServiceInfo info = discovery.lookupService("_dacp._tcp.local.", "iTunes_Ctrl_" + dmapId);
            if (null != info)
                remotePort = info.getPort();
        }
        return remotePort;
    }
	
	public ServiceInfo getAirplayDevice() {
		return airplayDevice;
	}
	
	@Override
	public synchronized void onServiceState(int stateChanged) {
		Logger.debug("ProtocolModel", "stateChanged:" + stateChanged + " discoveryState:" + discoveryState + " isOpened:" + isOpened());
		// Drops an event equal to the current state, so the listener never gets the same state
		// twice in a row from this path.
		if (stateChanged == discoveryState)
			return;
	    
		// Both records are visible: move to 2 and re-register the airplay record every 5 s,
		// starting after 2 s. This is skipped when StartTimeoutTask has already marked the model
		// opened.
		if (stateChanged == 102) {
			if (isOpened())
				return;
			
			cancelStartTimer();
			discoveryState = 2;
			setOpened(true);
			
			// 启动定时器，定时公告
            cancelAnnounceTimer();
            if (announceTimer == null) {
                announceTimer = new Timer();
            }
            if (announceTask == null) {
                announceTask = new ReAnnounceTask(this);
            }
            if ((announceTimer != null) && (announceTask != null)) {
                announceTimer.schedule(announceTask, 2000, 5000);
            }
		} else if (stateChanged == 104) {
			// A 104 while the state is still 2 means no stop has begun, so it is ignored; so is
			// one arriving after CloseTimeoutTask has already closed everything.
			if (discoveryState == 2 || isClosed())
				return;
			
			cancelCloseTimer();
			stopPlaybackSession();
			stopTunesServer();
			
			stopSlideshow();
			
			if (helper != null) {
				helper.stopDiscovery();
				helper = null;
			}
			closeDiscovery();
			discoveryState = 4;
			setClosed(true);
		} else
			discoveryState = stateChanged;
		
		// The listener gets the resulting state rather than the event, so 102 is reported as 2 and
		// 104 as 4.
		if (listener != null) {
			Logger.debug("ProtocolModel", "service state: " + discoveryState);
			listener.onServiceState(discoveryState);
		}
	}
	
    /**
     * 更新幻灯片状态
     * 
     * @param iSlideshowState 幻灯片状态
     */
    public void updateSlideShow(int iSlideshowState, int iPlayCount) {
        // The update is dropped when no playback server is running.
        if (null != playbackServer) {
            Logger.debug("ProtocolModel", "dealwithSlideShowResponse setPlaySlideShowCount " + iPlayCount);
            playbackServer.notifyPlayState(toPlayState(iSlideshowState), iPlayCount);
        }
    }
	
	public void setStateListener(ServiceStateListener listener) {
		if (this.listener != listener)
			this.listener = listener;
	}
	
	/** 
	 * 发送命令 
	 * 
	 * @param request 请求请令
	 * @return 执行结果
	 */
	public boolean sendCommand(AirPlayRequest request) {
		if (request == null)
			throw new NullPointerException("send command is null");
		
		// Only requests with flag bit 0x800000 are passed, as a ServerCommand, to their own
		// server's handleEvent; any other request returns false.
		if ((request.getFlags() & 0x800000) != 0) {
			return ((ServerCommand)request).getServer().handleEvent(request);
		}
		
		return false;
	}

	/**
	 * The playback server also has to start before startDiscovery, so that the airplay record
	 * publishes the port it actually bound.
	 */
	public void startAirPlayService() throws IOException {
		Logger.debug("ProtocolModel", "startAirPlayService");
	    
		// The order matters: the RAOP server sets the raop port before startDiscovery registers
		// it.
		onServiceState(1);
	    
		// 开启播放会话代理
		startPlaybackSession();
		
		// 启动RAOP服务器代理
		startTunesServer(); 
		
		// 初始化发现服务
		startDiscovery();
		
		// 初始化 幻灯片
		startSlideshow();
	}

	/**
	 * 设置播放状态
	 * 
	 * @param state 播放状态
	 */
	public void setPlayState(int state) {
        if (null != playbackServer) {
            Logger.debug("ProtocolModel", "setPlayState and state is " + state);
            playbackServer.notifyPlayState(toPlayState(state), 0);
        }
	}

	public void closeAudioSession(String token) {
		if (tunesServer != null)
			tunesServer.closeSession(token);
	}

	/**
	 * 停止所有服务
	 */
	public void stopAirPlayService() {
		Logger.debug("ProtocolModel", "stopAirPlayService");
        // Stopped first so the timer cannot register the airplay record again after stopDiscovery
        // removes it.
        cancelAnnounceTimer();
        
		// State 3 is reported before stopDiscovery moves the state on to 103.
		onServiceState(3);
		
		// 只停止发现服务，其它服务由发现服务回调驱动
		stopDiscovery();
	}

	/**
	 * 开启服务
	 * 
	 * @throws IOException 
	 */
	public synchronized void startDiscovery() throws IOException {
		// Reports 101 before any work; the monitor held by this synchronized method is reentrant
		// for the call into onServiceState.
		onServiceState(101);
    	
		acquireLocks();
		
		// stopDiscovery nulls this field, so a restart builds a new record carrying the current
		// port.
		if (airplayDevice == null)
			airplayDevice = createAirplayDevice();
		
		if (startTimer == null)
			startTimer = new Timer();
		
		// Needs raopDevice, which is built in startTunesServer; calling this before that passes
		// null.
		discovery.registerService(raopDevice);
		// opened is cleared before the timeout is scheduled, so StartTimeoutTask forces state 2
		// after 10 s unless a 102 event has arrived first.
		setOpened(false);
		if(startTimer != null)
			startTimer.schedule(new StartTimeoutTask(this), 10000);
		
		try {
			discovery.registerService(airplayDevice);
		} catch (IOException e) {
			// On failure the forced state 2 is cancelled and the exception goes to the caller; the
			// RAOP record registered above stays registered.
			cancelStartTimer();
			throw e;
		}
		
		// A helper left from an earlier start is reused; both shutdown paths set it to null.
		if (helper == null)
			helper = new AirplayDiscoveryHelper(discovery, this, airplayDevice.getName(), raopDevice.getName());
		helper.startDiscovery();
	}
	
	/**
	 * 停止服务
	 */
	public synchronized void stopDiscovery() {
		// Reports 103 before the records are withdrawn.
		onServiceState(103);
		
		// Skipped when discovery is already closed, in which case no close timer starts and the
		// state stays at 103.
		if (discovery != null) {
			discovery.removeService(airplayDevice);
			discovery.removeService(raopDevice);
			discovery.unregisterAll();
			airplayDevice = null;
			raopDevice = null;
			
			if (closeTimer == null)
				closeTimer = new Timer();
			// closed is cleared before the timeout is scheduled, so CloseTimeoutTask tears
			// everything down after 10 s unless the 104 event does it first.
			setClosed(false);
			
			if (closeTimer != null)
				closeTimer.schedule(new CloseTimeoutTask(this), 10000);
		}
	}
	
	/**
	 * 停止幻灯片服务
	 */
    public void stopSlideshow() {
        if (slideshowServer != null) {
            slideshowServer.stop();
            slideshowServer = null;
            // Clears the registry entry only when a server existed.
            AirPlayRegistry.clearSlideshowServer();
        }
    }

	@Override
	protected void finalize() throws Throwable {
	    
		// Closes discovery if no shutdown path has already done so; errors are only logged.
		if(discovery!=null){
		    try {
                discovery.close();
            } catch (IOException e) {
                Logger.info("ProtocolModel", "ZeroConfService close failed");
            }
		}
		super.finalize();
	}

    public void startSlideshow() {
        // The slideshow server uses a fixed port. A start failure is only logged, and the server
        // is still placed in the registry.
        if (slideshowServer == null) {
            slideshowServer = new AirPlayHttpServer();
        }
        try {
            slideshowServer.start(photoPort);
        } catch (ServerException e) {
            Logger.info("ProtocolModel", e.getMessage());
        }
        AirPlayRegistry.setSlideshowServer(slideshowServer);
    }

    /**
     * 创建播放会话,播放会话对应站点
     */
    public void startPlaybackSession() {
        if (playbackServer == null)
            playbackServer = new AirPlayHttpServer();
        // Tries up to ten ports from airplayPort. For example, if 7000 and 7001 are taken, the
        // server binds 7002 and airplayPort becomes 7002. If all ten fail, i ends at 10 and
        // airplayPort grows by 10.
        int i = 0;
        for (; i < 10; i++) {
            try {
                playbackServer.start(airplayPort + i);
                break;
            } catch (ServerException e) {
                Logger.info("ProtocolModel", e.getMessage());
                continue;
            }
        }
        airplayPort += i;
        AirPlayRegistry.setServer(playbackServer);
    }
    
	/**
	 * 停止播放会话代理
	 */
	public void stopPlaybackSession() {
		if (playbackServer != null) {
			playbackServer.stop();
			playbackServer = null;
			AirPlayRegistry.clearServer();
		}
	}
	
	/**
	 * 开启RAOP服务器代理
	 */
	public void startTunesServer() {
		// The TunesServer is created with the record's preset port. After bindSocket, the port it
		// actually bound is written back to raopDevice, which startDiscovery then registers.
		if (raopDevice == null)
			raopDevice = createRaopDevice();
		if (tunesServer == null)
			tunesServer = new TunesServer(this, getMacAddress(), raopDevice.getPort());
		
		// A server whose isAlive returns true is reused without binding or starting again.
		if (!tunesServer.isAlive()) {
			tunesServer.bindSocket();
			tunesServer.start();
			raopDevice.setPort(tunesServer.getPort());
			AirPlayRegistry.setTunesServer(tunesServer);
		}
	}
	
	/**
	 * 停止RAOP服务器代理
	 */
	public void stopTunesServer() {
		// Shuts down the RAOP server and removes it from the registry; startTunesServer builds a
		// new one next time.
		if (tunesServer != null) {
			tunesServer.shutdown();
			tunesServer = null;
			AirPlayRegistry.clearTunesServer();
		}
	}
}
