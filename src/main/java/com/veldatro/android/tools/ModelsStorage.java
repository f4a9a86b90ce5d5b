/*
 * Base for objects that read and write one value of StorageType, keeping its class and simple name
 * for subclasses and logging under a fixed source name.
 */
package com.veldatro.android.tools;

public abstract class ModelsStorage<StorageType> implements LogSource {
	protected static final String LOG_SOURCE = "ModelsStorage";
	protected final Class<?> storageClass;
	protected final String storageName;
	
	public ModelsStorage(Class<StorageType> storageClass) {
		this.storageClass = storageClass;
		this.storageName = storageClass.getSimpleName();
	}
	
	@Override
	public String getLogSourceName() {
		return LOG_SOURCE;
	}
	
	public abstract StorageType read() throws Exception;
	public abstract void write(StorageType storageObject) throws Exception;
}
