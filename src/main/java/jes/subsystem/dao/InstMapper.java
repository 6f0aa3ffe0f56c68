package jes.subsystem.dao;

import java.util.List;

import jes.pub.entity.Inst;

public interface InstMapper {

	/** Every institution below it, at any depth (not itself). */
	List<Inst> selectLowerById(String instId);
}
