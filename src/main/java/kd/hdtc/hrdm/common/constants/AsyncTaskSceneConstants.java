/*
 * Ids of the preset async task scenes (hrdm_asynctaskscene). The mid-table generation scene id is
 * also written into the latest-generation SQL of the async task entity service.
 */
package kd.hdtc.hrdm.common.constants;

/**
 * 异步任务场景常量
 */
public class AsyncTaskSceneConstants {

    /**
     * 中间表生成场景
     */
    public static final Long SCENE_MIDTABLE_GENERATE = 2163793937796446208L;

    private AsyncTaskSceneConstants() {
    }
}
