package jes.subsystem.dao;

import jes.pub.entity.FileExpand;

import org.apache.ibatis.annotations.Param;

public interface FileExpandMapper {

	/** The file of a subsystem of that type, with its blob. */
	FileExpand getFileImg(@Param("ssId") String ssId, @Param("fileType") String fileType);
}
