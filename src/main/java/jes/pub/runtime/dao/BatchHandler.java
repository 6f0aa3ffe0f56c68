package jes.pub.runtime.dao;

import java.util.List;

/**
 * One batch: the rows, and the mapper call made for each.
 */
public interface BatchHandler<M, T> {

	void doIt(M mapper, T data);

	List<T> getDatas();
}
