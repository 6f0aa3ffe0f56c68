package jes.subsystem.s;

import java.util.ArrayList;
import java.util.List;

import org.apache.ibatis.mapping.ResultMapping;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Static access to what the MyBatis configuration knows.
 */
@Repository
public class MybatisSupportDao {

	private static SqlSessionFactory sqlSessionFactory;

	@Autowired
	public MybatisSupportDao(SqlSessionFactory factory) {
		sqlSessionFactory = factory;
	}

	/** The property names of a result map (full id, e.g. "ns.BaseResultMap"), in mapping order. */
	public static List<String> getResultMapProperty(String resultMapId) {
		List<String> properties = new ArrayList<String>();
		for (ResultMapping mapping : sqlSessionFactory.getConfiguration().getResultMap(resultMapId).getResultMappings()) {
			if (mapping.getProperty() != null) {
				properties.add(mapping.getProperty());
			}
		}
		return properties;
	}
}
