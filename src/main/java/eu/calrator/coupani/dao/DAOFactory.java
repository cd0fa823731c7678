package eu.calrator.coupani.dao;

import eu.calrator.coupani.dao.sqlite.SQLiteDAOFactory;

public abstract class DAOFactory {

	private static SQLiteDAOFactory instance;
	
	/**
	 * Returns an instance of SQLiteDAOFactory
	 * @return SQLiteDAOFactory instance
	 */
	public static SQLiteDAOFactory getInstance(){
		// Created on the first call and shared by every later caller.
		if (instance == null){
			instance = new SQLiteDAOFactory();
		}
		return instance;
	}
}
