// Stand-in for a sibling-module API.
package kd.hdtc.hrdbs.common.util;

import java.util.function.Supplier;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class LogUtils {

    private static final Log LOG = LogFactory.getLog(LogUtils.class);

    public static <T> T printTimeCostLog(String msg, Supplier<T> supplier) {
        long start = System.currentTimeMillis();
        try {
            return supplier.get();
        } finally {
            LOG.info("{} time cost: {} ms", msg, System.currentTimeMillis() - start);
        }
    }
}
