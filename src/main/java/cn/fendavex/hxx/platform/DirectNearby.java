/*
 * Runs nearby direct play from JSON command lines: hosting a room behind a TLS signalling server,
 * advertising and browsing rooms over NSD (DNS-SD), fetching a remote host's offer and returning
 * an answer, and showing or scanning a room QR code. command() validates each line and records its
 * id in requests. stop, scan and qr then run on the main thread, while start, join and answer run
 * on one background worker. Shared state such as host, descriptor, rooms and the NSD listeners is
 * changed on the main thread, and worker tasks hand work over through posts and latches. Outcomes
 * leave through complete or rejected as events, and stop bumps generation so that work begun
 * earlier drops its result.
 */
package cn.fendavex.hxx.platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import java.io.IOException;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509KeyManager;
import javax.security.auth.x500.X500Principal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DirectNearby implements AutoCloseable {
    /**
     * Prefix that qr puts before the descriptor JSON, and that a scanned text must start with
     * before its remainder is parsed.
     */
    private static final String FORMAT = "HXX-DIRECT/1:";
    /**
     * DNS-SD type used both to register this room and to discover others; onServiceFound compares
     * found types against it without the trailing dot.
     */
    private static final String SERVICE = "_hxx-direct._tcp.";

    private final Activity activity;
    private final DirectClient owner;
    private final EventSink events;
    private final NsdManager nsd;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One worker with a queue of four, so at most one start, join or answer runs and four wait; a
     * further command makes execute throw RejectedExecutionException, which command turns into a
     * busy rejection.
     */
    private final ThreadPoolExecutor commands = new ThreadPoolExecutor(1, 1, 10L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(4), runnable -> {
        Thread thread = new Thread(runnable, "hxx-nearby-command");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Resolved remote rooms keyed by NSD service name; insertion order keeps the published list in
     * discovery order, and size is held to MAX_ROOMS.
     */
    private final LinkedHashMap<String, JSONObject> rooms = new LinkedHashMap<>();
    /**
     * Services waiting to be resolved; resolveNext takes them one at a time from the front.
     */
    private final ArrayDeque<NsdServiceInfo> resolves = new ArrayDeque<>();
    /**
     * Names of services found and not yet lost: it stops duplicate found events from queuing
     * twice, and finish drops a result whose name was removed by onServiceLost meanwhile.
     */
    private final Set<String> queued = new HashSet<>();
    /**
     * Offers fetched by join, held under a random ticket until the matching answer command
     * consumes them.
     */
    private final LinkedHashMap<String, DirectSignal.Exchange> exchanges = new LinkedHashMap<>();
    /**
     * requests holds ids still awaiting a result, at most eight. outbound holds the cancellation
     * of every network fetch in progress so stop can close them from another thread, hence the
     * concurrent set.
     */
    private final Set<String> requests = new HashSet<>(); private final Set<DirectSignal.Cancellation> outbound = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private NsdManager.DiscoveryListener discovery; private NsdManager.ResolveListener resolving; private NsdManager.RegistrationListener registration;

    private DirectSignal.Host host;
    private JSONObject descriptor;
    private DirectQr scanner;
    private AlertDialog qrDialog;
    /**
     * active is true from a start's swap until stopServices and gates discovery and resolution;
     * generation is volatile because worker tasks compare it with the epoch they captured.
     */
    private boolean active; private volatile boolean closed; private volatile int generation; private static final int MAX_ROOMS = 32;

    DirectNearby(Activity activity, DirectClient owner, EventSink events) {
        // Lets the single worker thread exit after ten idle seconds instead of living as long as
        // this object.
        this.activity = activity; this.owner = owner; this.events = events; commands.allowCoreThreadTimeOut(true);
        nsd = (NsdManager)activity.getSystemService(Context.NSD_SERVICE);
    }

    /**
     * All three flags from owner.info() must be true; it is checked when a command is accepted,
     * again before its work, and before results or answer events go out.
     */
    private boolean permitted() {
        JSONObject info=owner.info();
        return info.optBoolean("available")&&info.optBoolean("permitted")&&info.optBoolean("enabled");
    }

    /**
     * Returns false, with no event, for null or over-long lines, after close, for unparsable JSON,
     * a bad id or op, a full request set or a repeated id. Returning true means the id was
     * recorded and its outcome is reported as a result event.
     */
    boolean command(String line) {
        if(line==null||line.length()>60_000||closed)return false;
        JSONObject request;String id,op;
        try{
            request=new JSONObject(line);
            id=request.getString("id");
            op=request.getString("op");
            if(!id.matches("[a-zA-Z0-9_-]{1,48}")||!Arrays.asList("start","stop","join","answer","scan","qr").contains(op))return false;
        }catch(Exception error){return false;}
        // The cap of eight and the duplicate check share the lock with complete and stop, which
        // remove or read ids from other threads.
        synchronized(requests){if(requests.size()>=8||!requests.add(id))return false;}
        // stop is exempt from the permission check so a session can still be torn down once direct
        // play is switched off.
        if(!"stop".equals(op)&&!permitted()){rejected(id,"管理平台未开放直连");return true;}
        // The stop request completes its own id before stop runs, so the loop in stop does not
        // also reject it with the cancel message.
        if("stop".equals(op)){main.post(()->{complete(id,result(id,true));stop("直连服务已停止");});return true;}
        if("scan".equals(op)){main.post(()->scan(id));return true;}
        if("qr".equals(op)){main.post(()->qr(id));return true;}
        // The epoch is captured on the caller's thread; if stop runs before the task starts,
        // generation differs and the task reports a failure instead of working.
        int epoch=generation;
        try{commands.execute(()->{
            try{
                if(closed||epoch!=generation||!permitted())throw new IOException("直连不可用");
                JSONObject data="start".equals(op)?start(request,epoch):"join".equals(op)?join(request,epoch):answer(request,epoch);
                // A result that finishes after a stop or close is replaced by a cancellation,
                // because its epoch no longer matches.
                if(closed||epoch!=generation)rejected(id,"操作已取消");else complete(id,data.put("type","result").put("id",id).put("ok",true));
            }catch(Exception error){rejected(id,message(error));}
        });}catch(RejectedExecutionException busy){rejected(id,"操作进行中，请稍后重试");}
        return true;
    }

    /**
     * Timeouts get a fixed hint. Any other message is passed on only if it contains a CJK
     * ideograph (U+4E00 to U+9FFF), so the code's own user-facing messages survive while library
     * text such as JSONException messages becomes a generic retry hint.
     */
    private static String message(Exception error){
        if(error instanceof SocketTimeoutException)return"连接超时，请确认双方处于同一Wi-Fi或热点";
        String text=error.getMessage();
        return text==null||!text.matches(".*[\u4e00-\u9fff].*")?"连接未完成，请重试或扫码加入":text;
    }

    private static JSONObject result(String id,boolean ok){
        // put cannot fail for these fixed keys and string or boolean values, so the checked
        // exception is rethrown unchecked.
        try{return new JSONObject().put("type","result").put("id",id).put("ok",ok);}catch(JSONException bug){throw new IllegalStateException(bug);}
    }
    /**
     * Round-trips through text to get an independent copy, so later edits such as removing a key
     * leave the source unchanged.
     */
    private static JSONObject copy(Object value)throws JSONException{return new JSONObject(value.toString());}
    /**
     * Built fresh from owner.rules on each call; a missing key throws JSONException.
     */
    private DirectLink.Rules rules()throws Exception{
        return new DirectLink.Rules(owner.rules.getString("platform"),owner.rules.getString("version"),owner.rules.getString("digest"));
    }
    private JSONObject identity()throws Exception{
        DirectLink.Rules rules=rules();
        return new JSONObject().put("platform",rules.platform).put("version",rules.version).put("digest",rules.digest);
    }
    /**
     * Throws a version-mismatch IOException when the peer's platform, version and digest are not
     * the same as the local ones.
     */
    private void checkRules(JSONObject value)throws Exception{
        if(!rules().same(new DirectLink.Rules(value.getString("platform"),value.getString("version"),value.getString("digest"))))
            throw new IOException("双方游戏版本不同，请先更新");
    }

    /**
     * With an offer it validates it, reuses the running host when it can, or else builds a new
     * host and descriptor. Without one it ends hosting but still browses. The swap itself runs on
     * the main thread.
     */
    private JSONObject start(JSONObject request,int epoch)throws Exception{
        // The offer counts as absent both when the key is missing and when it holds JSON null.
        String offerText=request.isNull("offer")||!request.has("offer")?null:request.getString("offer");
        DirectSignal.Host created;JSONObject createdDescriptor;
        if(offerText!=null){
            if(offerText.length()>50*1024)throw new IOException("邀请内容过大");
            JSONObject offer=new JSONObject(offerText);
            checkRules(offer.getJSONObject("rules"));
            String room=offer.getString("room"),secret=offer.getString("secret");
            // Milliseconds left before the offer expires; it must be from 1 to 120000. An offer
            // expiring 90000 ms from now passes, while one expiring 300000 ms away or already past
            // is rejected.
            long remaining=offer.getLong("expires")-System.currentTimeMillis();
            if(!"offer".equals(offer.getString("type"))||!"hxx-rtc-zlib-1".equals(offer.getString("format"))||
                    !secret.matches("[0-9a-f]{64}")||remaining<1||remaining>120_000||offer.getString("sdp").length()>48*1024)
                throw new IOException("邀请已失效，请重新打开世界之战");
            JSONObject source=request.getJSONObject("summary");JSONObject profileSource=source.getJSONObject("profile");
            JSONObject settings=copy(source.getJSONObject("settings"));
            String name=profileSource.getString("name"),faction=profileSource.getString("faction");
            // The 512-byte limit on settings keeps the TXT record small: 512 bytes become 684
            // Base64 characters, which advertise splits into s0 to s3, the four parts resolveNext
            // reads back.
            if(name.trim().isEmpty()||name.length()>40||!Arrays.asList("random","china","soviet","usa","india","europe","middle_east").contains(faction)||
                    settings.toString().getBytes(StandardCharsets.UTF_8).length>512)
                throw new IOException("房间信息无效");
            JSONObject positions=new JSONObject();JSONObject positionSource=source.optJSONObject("positions");
            // Only r0 to r5 are kept, and only when non-empty and within 200 UTF-8 bytes, the same
            // limit attribute() enforces when peers read them.
            for(int i=0;positionSource!=null&&i<6;i++){
                String text=positionSource.optString("r"+i,"");
                if(!text.isEmpty()&&text.getBytes(StandardCharsets.UTF_8).length<=200)positions.put("r"+i,text);
            }
            // Reuse the running host when the same room with the same positions is started again.
            CountDownLatch read=new CountDownLatch(1);JSONObject[] same={null};
            // host and descriptor belong to the main thread, so the reuse check is posted there
            // and the worker waits on the latch for at most four seconds.
            main.post(()->{
                try{
                    if(epoch!=generation||closed||!permitted()||host==null||!room.equals(host.room)||descriptor==null||
                            !positions.toString().equals(descriptor.optString("positions")))return;
                    // Reuse needs the same room id and identical positions text; when renew
                    // accepts the new offer and remaining time, the existing descriptor is
                    // returned and NSD is left running.
                    if(host.renew(offerText,offer.getLong("expires")-System.currentTimeMillis()))same[0]=descriptor;
                }catch(Exception ignored){}finally{read.countDown();}
            });
            if(!read.await(4,TimeUnit.SECONDS))throw new IOException("直连启动超时");
            if(same[0]!=null)return new JSONObject().put("descriptor",same[0]);
            // The address prefers Wi-Fi or hotspot interfaces, and the key-store entry gives the
            // TLS key and the certificate whose fingerprint becomes the pin.
            InetAddress address=address();KeyStore.PrivateKeyEntry entry=certificate(activity);
            SSLContext context=serverContext(entry);
            // The host's answer callback turns each answer into an answer event, but not once
            // permission is lost or the epoch has moved on.
            created=new DirectSignal.Host(context,address,room,rules(),offerText,remaining,answer->{
                if(!permitted()||epoch!=generation)return;
                try{event(new JSONObject().put("type","answer").put("answer",answer));}catch(JSONException ignored){}
            });
            // The descriptor is what peers need to connect: address, port, the pin of the
            // certificate's public key, the host token and the rules, plus room details for
            // display.
            createdDescriptor=new JSONObject().put("id",room).put("address",address.getHostAddress()).put("port",created.port())
                    .put("pin",DirectLink.fingerprint(entry.getCertificate().getPublicKey())).put("positions",positions)
                    .put("token",created.token).put("rules",identity()).put("name",name)
                    .put("profile",new JSONObject().put("name",name).put("faction",faction)).put("settings",settings);
        }else{
            // With no offer, both stay null, so the swap below clears hosting and only browses.
            created=null;createdDescriptor=null;
        }
        CountDownLatch swapped=new CountDownLatch(1);
        Exception[] failed={null};
        // Set when the worker stops waiting, so a swap that runs late refuses to install a host
        // the worker has already closed.
        AtomicBoolean cancelled=new AtomicBoolean();
        main.post(()->{
            try{
                if(cancelled.get()||closed||epoch!=generation||!permitted()){
                    throw new IOException("操作已取消");
                }
                // Earlier host, QR dialog, NSD listeners and room lists are torn down before the
                // new state is put in place.
                stopServices();
                active=true;
                host=created;
                descriptor=createdDescriptor;
                browse(epoch);
                if(descriptor!=null)advertise(descriptor,epoch);
            }catch(Exception error){if(created!=null)created.close();failed[0]=error;}
            finally{swapped.countDown();}
        });
        // On timeout the new host is closed here, since the main thread may never install it.
        if(!swapped.await(4,TimeUnit.SECONDS)){cancelled.set(true);if(created!=null)created.close();throw new IOException("直连启动超时");}
        // Errors raised on the main thread are rethrown on the worker, so command reports them for
        // this id.
        if(failed[0]!=null)throw failed[0];
        return new JSONObject().put("descriptor",createdDescriptor==null?JSONObject.NULL:createdDescriptor);
    }
    /**
     * Fetches the remote offer with a cancellation listed in outbound so stop can abort it, checks
     * that it matches the target, and stores it under a new ticket for the later answer command.
     */
    private JSONObject join(JSONObject request,int epoch)throws Exception{
        DirectSignal.Target target=target(request.getJSONObject("target"));
        DirectSignal.Exchange exchange;DirectSignal.Cancellation cancellation=new DirectSignal.Cancellation();
        outbound.add(cancellation);
        try{
            if(epoch!=generation)throw new IOException("操作已取消");
            exchange=DirectSignal.fetch(target,false,cancellation);
        }finally{outbound.remove(cancellation);cancellation.close();}
        // The offer must match the target's rules and room id and carry the expected type and
        // format, otherwise the join fails.
        JSONObject offer=new JSONObject(exchange.offer);checkRules(offer.getJSONObject("rules"));
        if(!target.room.equals(offer.getString("room"))||!"offer".equals(offer.getString("type"))||
                !"hxx-rtc-zlib-1".equals(offer.getString("format")))throw new IOException("房间邀请不一致");
        if(closed||epoch!=generation||!permitted())throw new IOException("操作已取消");
        String ticket=DirectLink.randomHex(16);
        // At most two exchanges are held; adding a third clears both older ones first, so a ticket
        // from two joins ago no longer answers.
        synchronized(exchanges){if(exchanges.size()>=2)exchanges.clear();exchanges.put(ticket,exchange);}
        return new JSONObject().put("offer",exchange.offer).put("exchange",ticket);
    }
    /**
     * The ticket is removed before anything is checked, so each ticket is used once and a failed
     * answer needs a fresh join.
     */
    private JSONObject answer(JSONObject request,int epoch)throws Exception{
        String ticket=request.getString("exchange");
        String answer=request.getString("answer");
        DirectSignal.Exchange exchange;
        synchronized(exchanges){exchange=exchanges.remove(ticket);}
        if(exchange==null||answer.length()>50*1024)throw new IOException("邀请已失效，请重新加入");
        JSONObject value=new JSONObject(answer);
        if(!exchange.target.room.equals(value.getString("room"))||!"answer".equals(value.getString("type"))||
                !"hxx-rtc-zlib-1".equals(value.getString("format")))throw new IOException("应答与房间不一致");
        if(closed||epoch!=generation||!permitted())throw new IOException("操作已取消");
        DirectSignal.Cancellation cancellation=new DirectSignal.Cancellation();
        outbound.add(cancellation);
        try{
            if(epoch!=generation)throw new IOException("操作已取消");
            DirectSignal.answer(exchange,answer,false,cancellation);
        }finally{outbound.remove(cancellation);cancellation.close();}
        return new JSONObject();
    }
    /**
     * Caps the descriptor at 2048 characters of JSON and checks its rules; resolveNext and scan
     * also call it purely to validate, discarding the Target.
     */
    private DirectSignal.Target target(JSONObject json)throws Exception{
        if(json.toString().length()>2048)throw new IOException("二维码内容无效");
        checkRules(json.getJSONObject("rules"));
        return new DirectSignal.Target(json.getString("address"),json.getInt("port"),json.getString("pin"),json.getString("token"),json.getString("id"),rules());
    }

    /**
     * The TLS server context for a local host: the key-store entry is its only key.
     */
    static SSLContext serverContext(KeyStore.PrivateKeyEntry entry)throws Exception{
        Certificate[] chain=entry.getCertificateChain();
        // Copies the chain into an X509Certificate array; an element of another certificate type
        // would throw ArrayStoreException here.
        X509Certificate[] certificates=Arrays.copyOf(chain,chain.length,X509Certificate[].class);
        // Offers the one entry as the server key under alias signal, only for RSA key types, and
        // no client key.
        X509KeyManager keyManager=new X509KeyManager(){
            @Override public String[] getClientAliases(String keyType,Principal[] issuers){return null;}
            @Override public String chooseClientAlias(String[] keyTypes,Principal[] issuers,Socket socket){return null;}
            @Override public String[] getServerAliases(String keyType,Principal[] issuers){return "RSA".equals(keyType)?new String[]{"signal"}:null;}
            @Override public String chooseServerAlias(String keyType,Principal[] issuers,Socket socket){return "RSA".equals(keyType)?"signal":null;}
            // A clone is returned so callers cannot change the stored chain.
            @Override public X509Certificate[] getCertificateChain(String alias){return "signal".equals(alias)?certificates.clone():null;}
            @Override public PrivateKey getPrivateKey(String alias){return "signal".equals(alias)?entry.getPrivateKey():null;}
        };
        SSLContext context=SSLContext.getInstance("TLS");
        context.init(new KeyManager[]{keyManager},null,new SecureRandom());
        return context;
    }

    static InetAddress address()throws Exception{
        ArrayList<InetAddress> addresses=new ArrayList<>();
        for(Enumeration<NetworkInterface> networks=NetworkInterface.getNetworkInterfaces();networks!=null&&networks.hasMoreElements();) {
            NetworkInterface network=networks.nextElement();
            String name=network.getName().toLowerCase(Locale.ROOT);
            if(!network.isUp()||network.isLoopback()||name.startsWith("rmnet")||name.startsWith("ccmni")||name.startsWith("pdp")||name.startsWith("tun")||name.startsWith("ppp"))continue;
            for(Enumeration<InetAddress> found=network.getInetAddresses();found.hasMoreElements();){
                InetAddress address=found.nextElement();
                if(!(address instanceof Inet4Address)||!address.isSiteLocalAddress())continue;
                DirectLink.localAddress(address.getHostAddress(),false);
                if(name.startsWith("wlan")||name.startsWith("wifi")||name.startsWith("ap"))addresses.add(0,address);else addresses.add(address);
            }
        }
        if(addresses.isEmpty())throw new IOException("请先连接Wi-Fi或开启手机热点");
        return addresses.get(0);
    }
    /**
     * Creates a 2048-bit RSA key pair in AndroidKeyStore only when the fixed alias is absent, so
     * the same key, and thus the same pin, is used on later runs.
     */
    static KeyStore.PrivateKeyEntry certificate(Context context)throws Exception{
        KeyStore store=KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        String alias="hxx-direct-signal-v1";
        if(!store.containsAlias(alias)){
            Calendar start=new GregorianCalendar(2020,0,1),end=new GregorianCalendar(2100,0,1);
            KeyPairGenerator generator=KeyPairGenerator.getInstance("RSA","AndroidKeyStore");
            generator.initialize(new KeyPairGeneratorSpec.Builder(context).setAlias(alias).setKeyType("RSA").setKeySize(2048)
                    .setSubject(new X500Principal("CN=Hxx Local Signaling"))
                    .setSerialNumber(BigInteger.ONE).setStartDate(start.getTime()).setEndDate(end.getTime()).build());
            generator.generateKeyPair();
        }
        return (KeyStore.PrivateKeyEntry)store.getEntry(alias,null);
    }

    /**
     * NSD callbacks arrive off the main thread. Found, lost and failure events are posted to the
     * main thread before any state is touched.
     */
    private void browse(int epoch){
        // Without NSD the page gets an error event and QR scanning is the only way to find rooms.
        if(nsd==null){failed("系统附近发现不可用，请使用扫码");return;}
        discovery=new NsdManager.DiscoveryListener(){
            @Override public void onDiscoveryStarted(String type){}
            @Override public void onDiscoveryStopped(String type){}
            @Override public void onStartDiscoveryFailed(String type,int code){
                // A failure from a listener that has since been replaced, or from an older epoch,
                // is ignored.
                main.post(()->{if(discovery!=this||epoch!=generation)return;discovery=null;failed("附近发现未启动，请使用扫码");});
            }
            @Override public void onStopDiscoveryFailed(String type,int code){}
            @Override public void onServiceFound(NsdServiceInfo service){
                main.post(()->{
                    // Accepts a found service only while active and under the caps, and only if
                    // its name is not already queued.
                    if(discovery!=this||epoch!=generation||!active||!service.getServiceType().startsWith("_hxx-direct._tcp")||
                            resolves.size()>=MAX_ROOMS||queued.size()>=MAX_ROOMS||!queued.add(service.getServiceName()))return;
                    resolves.add(service);resolveNext(epoch);
                });
            }
            @Override public void onServiceLost(NsdServiceInfo service){
                main.post(()->{
                    // Removing the name from queued also makes a resolve still in flight for it
                    // drop its result in finish.
                    if(discovery!=this||epoch!=generation)return;queued.remove(service.getServiceName());rooms.remove(service.getServiceName());publishRooms();
                });
            }
        };
        try{nsd.discoverServices(SERVICE,NsdManager.PROTOCOL_DNS_SD,discovery);}
        catch(Exception error){discovery=null;failed("附近发现不可用，请使用扫码");}
    }
    /**
     * NSD resolves one service at a time here; a non-null resolving marks the one in progress, and
     * each finish starts the next.
     */
    private void resolveNext(int epoch){
        if(!active||epoch!=generation||resolving!=null||resolves.isEmpty())return;
        NsdServiceInfo pending=resolves.removeFirst();
        resolving=new NsdManager.ResolveListener(){
            // Both outcomes are posted to the main thread, where finish touches the shared fields.
            @Override public void onResolveFailed(NsdServiceInfo service,int code){main.post(()->finish(null));}
            @Override public void onServiceResolved(NsdServiceInfo service){main.post(()->finish(service));}
            private void finish(NsdServiceInfo service){
                // A callback from a replaced listener does nothing; clearing the field lets the
                // next resolve begin.
                if(resolving!=this)return;resolving=null;
                // After a restart with hosting still active, resolution carries on with the queue
                // under the current generation.
                if(!active||epoch!=generation){if(active)resolveNext(generation);return;}
                if(service!=null&&queued.contains(pending.getServiceName()))try{
                        Map<String,byte[]>map=service.getAttributes();
                        String id=attribute(map,"id");
                        // This device's own room is skipped by comparing the advertised id with
                        // the local descriptor's id.
                        if(descriptor==null||!id.equals(descriptor.optString("id"))){
                        JSONObject remoteRules=new JSONObject().put("platform",attribute(map,"p"))
                                .put("version",attribute(map,"v")).put("digest",attribute(map,"d"));
                        checkRules(remoteRules);
                        // s0 is required and s1 to s3 are optional, matching the four-part limit
                        // that the 512-byte settings cap gives on the hosting side.
                        String settings=attribute(map,"s0")+optional(map,"s1")+optional(map,"s2")+optional(map,"s3");
                        JSONObject descriptor=new JSONObject().put("id",id).put("address",service.getHost().getHostAddress())
                                .put("port",service.getPort()).put("pin",attribute(map,"pin")).put("token",attribute(map,"t"))
                                .put("rules",remoteRules).put("name",attribute(map,"n"))
                                .put("profile",new JSONObject().put("name",attribute(map,"n")).put("faction",attribute(map,"f"))
                                        .put("warning","1".equals(optional(map,"w"))))
                                .put("settings",new JSONObject(new String(Base64.decode(settings,Base64.NO_WRAP),StandardCharsets.UTF_8)));
                        JSONObject positions=new JSONObject();
                        for(int i=0;i<6;i++)if(map.containsKey("r"+i))positions.put("r"+i,attribute(map,"r"+i));
                        // target() validates the built descriptor; any exception in this block,
                        // such as a missing field or a rules mismatch, silently drops the service.
                        descriptor.put("positions",positions);target(descriptor);
                            // A room already listed is updated even when the map is full; a new
                            // one is added only below MAX_ROOMS.
                            if(rooms.size()<MAX_ROOMS||rooms.containsKey(pending.getServiceName()))rooms.put(pending.getServiceName(),descriptor);
                            publishRooms();
                        }
                }catch(Exception ignored){}
                // Reached after success or a dropped service, so the queue keeps draining.
                resolveNext(epoch);
            }
        };
        // If resolveService throws, the slot is freed and the next queued service is tried.
        try{nsd.resolveService(pending,resolving);}catch(Exception error){resolving=null;resolveNext(epoch);}
    }
    /**
     * A missing value or one over 200 bytes throws, which makes the caller drop the whole service.
     */
    private static String attribute(Map<String,byte[]>map,String key)throws IOException{
        byte[]bytes=map.get(key);if(bytes==null||bytes.length>200)throw new IOException("Invalid nearby field");
        return new String(bytes,StandardCharsets.UTF_8);
    }
    private static String optional(Map<String,byte[]>map,String key)throws IOException{return map.containsKey(key)?attribute(map,key):"";}
    private void advertise(JSONObject value,int epoch)throws Exception{
        if(nsd==null)return;
        NsdServiceInfo service=new NsdServiceInfo();
        // The service name is Hxx- plus the first 12 characters of the room id; an id shorter than
        // 12 makes substring throw and start fail.
        String roomId=value.getString("id");service.setServiceName("Hxx-"+roomId.substring(0,12));service.setServiceType(SERVICE);
        service.setPort(value.getInt("port"));JSONObject remoteRules=value.getJSONObject("rules");JSONObject profile=value.getJSONObject("profile");
        service.setAttribute("id",value.getString("id"));service.setAttribute("p",remoteRules.getString("platform"));
        service.setAttribute("v",remoteRules.getString("version"));service.setAttribute("d",remoteRules.getString("digest"));
        service.setAttribute("pin",value.getString("pin"));service.setAttribute("t",value.getString("token"));
        service.setAttribute("n",profile.getString("name"));service.setAttribute("f",profile.getString("faction"));
        JSONObject positions=value.optJSONObject("positions");
        for(int i=0;positions!=null&&i<6;i++)if(positions.has("r"+i))service.setAttribute("r"+i,positions.getString("r"+i));
        // The warning flag is sent as 1 or 0, and resolveNext reads 1 back as true.
        service.setAttribute("w",profile.optBoolean("warning")?"1":"0");String settings=Base64.encodeToString(value.getJSONObject("settings").toString().getBytes(StandardCharsets.UTF_8),Base64.NO_WRAP);
        // Settings are split into 180-character TXT attributes s0, s1, ...
        for(int i=0,pos=0;pos<settings.length();i++,pos+=180)service.setAttribute("s"+i,settings.substring(pos,Math.min(settings.length(),pos+180)));
        registration=new NsdManager.RegistrationListener(){
            @Override public void onServiceRegistered(NsdServiceInfo info){}
            @Override public void onServiceUnregistered(NsdServiceInfo info){}
            @Override public void onRegistrationFailed(NsdServiceInfo info,int code){
                // A registration that fails for the current listener and epoch clears it and
                // raises an error event pointing to the QR code.
                main.post(()->{if(registration!=this||epoch!=generation)return;registration=null;failed("房间附近广播未成功，请出示二维码");});
            }
            @Override public void onUnregistrationFailed(NsdServiceInfo info,int code){}
        };
        try{nsd.registerService(service,NsdManager.PROTOCOL_DNS_SD,registration);}
        catch(Exception error){registration=null;failed("附近广播不可用，请出示二维码");}
    }

    /**
     * Sends the whole current list each time, so an empty map yields an empty rooms event.
     */
    private void publishRooms(){
        try{
            JSONArray array=new JSONArray();for(JSONObject room:rooms.values())array.put(room);
            event(new JSONObject().put("type","rooms").put("rooms",array));
        }catch(JSONException ignored){}
    }
    private void failed(String message){
        try{event(new JSONObject().put("type","error").put("error",message));}catch(JSONException ignored){}
    }
    private void rejected(String id,String message){
        try{complete(id,result(id,false).put("error",message));}catch(JSONException ignored){}
    }
    /**
     * Removing the id under the lock means only the first outcome for an id is emitted; a late
     * result after stop has rejected it is dropped.
     */
    private void complete(String id,JSONObject payload){
        synchronized(requests){if(!requests.remove(id))return;}
        event(payload);
    }
    /**
     * Events are delivered on the main thread and dropped if close happened before delivery.
     */
    private void event(JSONObject payload){main.post(()->{if(!closed)events.accept(payload);});}
    /**
     * Only one scanner may be open. Its callback requires the FORMAT prefix, at most 2060
     * characters, and a remainder that passes target().
     */
    private void scan(String id){
        if(closed||!permitted()){rejected(id,"直连不可用");return;}
        if(scanner!=null){rejected(id,"扫码窗口已经打开");return;}
        scanner=new DirectQr(activity,text->{
            scanner=null;
            try{
                if(!text.startsWith(FORMAT)||text.length()>2060)throw new IOException("这不是好小小房间二维码");
                JSONObject descriptor=new JSONObject(text.substring(FORMAT.length()));target(descriptor);
                complete(id,result(id,true).put("descriptor",descriptor));
            }catch(Exception error){rejected(id,message(error));}
        },error->{scanner=null;rejected(id,error);});
        scanner.scan();
    }
    /**
     * Needs a running host and descriptor; the copy has its seats key removed, and any earlier
     * dialog is dismissed before the new one is shown.
     */
    private void qr(String id){
        if(closed||!permitted()||descriptor==null||host==null){rejected(id,"请先开启直连房间");return;}
        try{
            JSONObject value=copy(descriptor);value.remove("seats");
            if(qrDialog!=null)qrDialog.dismiss();qrDialog=DirectQr.show(activity,FORMAT+value.toString());
            complete(id,result(id,true));
        }catch(Exception error){rejected(id,"二维码暂不可用，请重新打开世界之战");}
    }
    /**
     * Passed to the open scanner on the main thread; with no scanner open it is ignored.
     */
    void cameraPermission(boolean granted){
        main.post(()->{if(scanner!=null)scanner.permission(granted);});
    }
    /**
     * Runs on the main thread. Below API 34 a pending resolve cannot be stopped, so its listener
     * stays recorded until its own finish clears it.
     */
    private void stopServices(){
        active=false;
        if(host!=null){host.close();host=null;}descriptor=null;
        if(qrDialog!=null){qrDialog.dismiss();qrDialog=null;}
        if(nsd!=null&&registration!=null){try{nsd.unregisterService(registration);}catch(Exception ignored){}}registration=null;
        if(nsd!=null&&discovery!=null){try{nsd.stopServiceDiscovery(discovery);}catch(Exception ignored){}}discovery=null;
        if(nsd!=null&&resolving!=null&&Build.VERSION.SDK_INT>=34){try{nsd.stopServiceResolution(resolving);}catch(Exception ignored){}resolving=null;}
        // Clearing the rooms and then publishing sends the page an empty room list.
        resolves.clear();queued.clear();rooms.clear();synchronized(exchanges){exchanges.clear();}publishRooms();
    }
    void stop(String canceledMessage){
        // generation is bumped first so running tasks see a changed epoch; queued commands are
        // dropped unrun, and their ids are rejected by the loop below together with every other
        // pending id.
        generation++;commands.getQueue().clear();for(DirectSignal.Cancellation item:outbound)item.close();outbound.clear();stopServices();
        if(scanner!=null){DirectQr old=scanner;scanner=null;old.close();}
        ArrayList<String> pending;
        synchronized(requests){pending=new ArrayList<>(requests);}
        for(String id:pending)rejected(id,canceledMessage);
    }
    @Override public void close(){
        // The closed check makes repeat calls do nothing; shutdownNow also interrupts a task still
        // running on the worker.
        if(closed)return;stop("页面已关闭");closed=true;commands.shutdownNow();
    }
    /**
     * Receives every event on the main thread, through event().
     */
    interface EventSink{void accept(JSONObject event);}
}
