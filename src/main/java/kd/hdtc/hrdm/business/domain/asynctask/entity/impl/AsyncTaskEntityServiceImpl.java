/*
 * Reads asynchronous task records of entity hrdm_asynchtask in two ways. get and getExecuteTasks
 * go through the inherited ORM query and share one field list, so returned objects carry only
 * those fields. queryEntityLastestParams skips the ORM and runs raw SQL on the hr route against
 * table t_hrdm_asynchtask.
 */
package kd.hdtc.hrdm.business.domain.asynctask.entity.impl;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;
import kd.hdtc.hrdm.business.domain.asynctask.entity.IAsyncTaskEntityService;
import kd.hdtc.hrdm.common.constants.HRDMConstants;
import kd.hdtc.hrdm.common.util.DateUtils;
import kd.hr.hbp.common.util.HRDBUtil;

/**
 * 异步任务实体服务
 */
public class AsyncTaskEntityServiceImpl extends AbstractBaseEntityService implements IAsyncTaskEntityService {
  private static Log LOG = LogFactory.getLog(AsyncTaskEntityServiceImpl.class);

  /**
   * Shared by get and getExecuteTasks; a field used later on a returned object must be listed
   * here, or it will not be loaded.
   */
  private static final String OPEARTE_SELECT_PROPERTIES = "status, latesttime, endtime, params, params_tag, errormsg, errormsg_tag, tasktype, retrytimes";

  /**
   * For each fobjnumber, finds the largest fendtime among rows with this scene id and status '20',
   * then joins back to read that row's fparams_tag. Rows with a null fendtime never match the
   * join, and two rows sharing the maximum both come back.
   */
  private static final String LASTEST_GENERATE_SQL =
      "select t.fobjnumber, t.fparams_tag \n" + "from t_hrdm_asynchtask t \n" + "join\n"
          + "(select fobjnumber, max(fendtime) fendtime\n" + "from t_hrdm_asynchtask tha \n"
          + "where ftasksceneid = 2163793937796446208 and fstatus = '20'\n"
          + "group by fobjnumber) j \n" + "on t.fobjnumber = j.fobjnumber and t.fendtime = j.fendtime ";

  public AsyncTaskEntityServiceImpl() {
    super("hrdm_asynchtask");
  }

  @Override
  public DynamicObject get(long id) {
    // Returns the first match, or null when no record has the id, so callers must check for null.
    DynamicObject[] dys = query(OPEARTE_SELECT_PROPERTIES, new QFilter("id", "=", id).toArray());
    if (Objects.nonNull(dys) && dys.length > 0) {
      return dys[0];
    }
    return null;
  }



  @Override
  public DynamicObject[] getExecuteTasks() {
    // Selects tasks whose start time is at or after the value DateUtils.getMinuteAgoTime(-30)
    // returns, whose task type has autoretry set, and whose status is '15' or '10'. Returns
    // whatever array query gives.
    return query(OPEARTE_SELECT_PROPERTIES,
        new QFilter("starttime", ">=", DateUtils.getMinuteAgoTime(-30)).and("tasktype.autoretry", "=", true)
            .and(new QFilter("status", "=", "15")
                .or("status", "=", "10"))
            .toArray());
  }


  /**
   * 查询各对象最近一次成功执行的任务参数
   *
   * @return Map<String, String>
   */
  @Override
  public Map<String, String> queryEntityLastestParams() {
    // Builds a map from object number to fparams_tag; an empty result gives an empty map. When two
    // rows for one object tie on fendtime, the later put overwrites the earlier one.
    return HRDBUtil.query(DBRoute.of("hr"), LASTEST_GENERATE_SQL, new Object[]{}, rh -> {
      Map<String, String> map = Maps.newHashMapWithExpectedSize(HRDMConstants.MAP_SIZE);
      while (rh.next()) {
        map.put(rh.getString("fobjnumber"), rh.getString("fparams_tag"));
      }
      return map;
    });
  }

}
