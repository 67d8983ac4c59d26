// Stand-in for the host platform: calls HR micro-services of other clouds: a service a caller registers, else the stand-in of the talent pool sync or the talent portrait; any other fails.
package kd.hr.hbp.business.servicehelper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import kd.hr.hbp.common.mservice.HRMServiceResult;

public final class HRMServiceHelper {
    private static final Map<String, Function<Object[], HRMServiceResult>> SERVICES = new ConcurrentHashMap<>();
    private static final List<Object[]> CALLS = new CopyOnWriteArrayList<>();
    private static final Map<String, Function<Object[], HRMServiceResult>> STAND_INS = new ConcurrentHashMap<>();

    static {
        STAND_INS.put("tdcs/ITalentReservePoolService/syncRecommendTalent", kd.tdc.tdcs.mservice.TalentReservePoolService::syncRecommendTalent);
        STAND_INS.put("hrti/IHRTIService/showTalentPortrait", kd.hr.hrti.mservice.HRTIService::showTalentPortrait);
    }

    private HRMServiceHelper() {
    }

    /** Registers what a service method answers for the arguments; null removes it. */
    public static void register(String cloud, String service, String method, Function<Object[], HRMServiceResult> answer) {
        if (answer == null) {
            SERVICES.remove(cloud + "/" + service + "/" + method);
        } else {
            SERVICES.put(cloud + "/" + service + "/" + method, answer);
        }
    }

    /** Forgets every registered service and call. */
    public static void clear() {
        SERVICES.clear();
        CALLS.clear();
    }

    /** The calls made so far: cloud, service, method, arguments. */
    public static List<Object[]> getCalls() {
        return CALLS;
    }

    public static Object invokeHRMPService(String cloud, String service, String method, Object[] args) {
        CALLS.add(new Object[] {cloud, service, method, args});
        Function<Object[], HRMServiceResult> answer = SERVICES.getOrDefault(cloud + "/" + service + "/" + method,
                STAND_INS.get(cloud + "/" + service + "/" + method));
        return answer == null ? new HRMServiceResult(false, null, "service " + service + "." + method + " is not available")
                : answer.apply(args);
    }
}
