/*
 * Shared base class for the persisted models; it adds nothing to Sugar ORM's SugarRecord.
 */
package evvito.adoniashop.ch.evvito.api.models;

import com.orm.SugarRecord;

public class Model extends SugarRecord {
}
