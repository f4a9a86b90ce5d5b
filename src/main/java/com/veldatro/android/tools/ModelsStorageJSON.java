/*
 * Saves and loads one object as a JSON file through a shared Jackson mapper, timing each read and
 * write through Log. The mapper ignores unknown JSON properties and decodes DateTime values with
 * DateTimeDeserializer. By default the file sits in the app's files directory, named after the
 * storage class.
 */
package com.veldatro.android.tools;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import hirondelle.date4j.DateTime;

import java.io.File;

public class ModelsStorageJSON<StorageType> extends ModelsStorage<StorageType> {
	public static final ObjectMapper mapper = new ObjectMapper();
	
	static {
		// Lets files that have extra fields still load instead of failing.
		mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
		
		SimpleModule testModule = new SimpleModule("MyModule", new Version(1, 0, 0, null, null, null));
		testModule.addDeserializer(DateTime.class, new DateTimeDeserializer());
		mapper.registerModule(testModule);
	}

	private final File file;
	
	public ModelsStorageJSON(Class<StorageType> storageClass) {
		super(storageClass);
		// Requires App.context to be set before construction.
		file = new File(App.context.getFilesDir(), storageName);
	}
	
	public ModelsStorageJSON(Class<StorageType> storageClass, File file) {
		super(storageClass);
		this.file = file;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public StorageType read() throws Exception {
		long timer = Log.startTimerSafe();
		// readValue throws on a missing or unreadable file; the exception propagates and the timer
		// is not stopped or logged.
		StorageType result = (StorageType) mapper.readValue(file, storageClass);
		Log.stopTimerSafe(timer, this, "read", storageClass.getSimpleName());
		
		return result;
	}

	@Override
	public void write(StorageType storageObject) throws Exception {
		long timer = Log.startTimerSafe();
		mapper.writeValue(file, storageObject);
		Log.stopTimerSafe(timer, this, "write", storageClass.getSimpleName());
	}
}
