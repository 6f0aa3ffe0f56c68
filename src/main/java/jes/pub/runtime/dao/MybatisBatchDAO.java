package jes.pub.runtime.dao;

import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;

/**
 * Runs a handler's mapper calls as one JDBC batch.
 */
@Repository
public class MybatisBatchDAO {

	@Autowired
	@Qualifier("batchSqlSessionTemplate")
	private SqlSessionTemplate batchSqlSessionTemplate;

	/**
	 * A BATCH session is opened on the template's factory rather than calling the template itself:
	 * the template refuses a BATCH session inside a transaction that already used a plain one
	 * (ReportBVDesignService.updateBaseValue deletes, then batch-inserts). The session still takes
	 * the transaction's connection (Spring-managed), so it commits or rolls back with it.
	 */
	public <M, T> boolean execute(Class<M> mapperClass, BatchHandler<M, T> handler) {
		if (handler.getDatas() == null || handler.getDatas().isEmpty()) {
			return true;
		}
		SqlSession session = batchSqlSessionTemplate.getSqlSessionFactory().openSession(ExecutorType.BATCH);
		try {
			M mapper = session.getMapper(mapperClass);
			for (T data : handler.getDatas()) {
				handler.doIt(mapper, data);
			}
			session.flushStatements();
			session.commit();
			return true;
		} finally {
			session.close();
		}
	}
}
