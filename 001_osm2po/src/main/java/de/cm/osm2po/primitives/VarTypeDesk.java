/*
 * Maintains a global two-way mapping between one-byte type ids and Var classes, so a serialised
 * type id can be turned back into a new instance and an instance into its id. The static
 * initializer fills both maps with the library's own types at ids -128 to -106 before any lookup,
 * and id 0 is refused.
 */
package de.cm.osm2po.primitives;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class VarTypeDesk {

	/**
	 * The two maps are always updated together in registerType, so each id maps to one class and
	 * that class maps back to the same id.
	 */
	private static Map<Byte, Class<?>> registryForId = new HashMap<Byte, Class<?>>(100);
	private static Map<Class<?>, Byte> registryForClass = new HashMap<Class<?>, Byte>(100);

	/**
	 * This Type ID is reserved for a NULL value
	 */
	public static final byte TYPE_NULL = 0;

	static {
		registerPrimitiveTypes();
	}

	private VarTypeDesk() {
	}

	@SuppressWarnings("unchecked")
	public static void registerType(byte typeId, String clazz, ClassLoader classLoader) {
		try {
			Class<?> varClass = Class.forName(clazz, true, classLoader);
			registerType(typeId, (Class<Var<?>>) varClass);
		}
		catch (ClassNotFoundException e) {
			throw new RuntimeException("Class not found: " + clazz);
		}
		catch (Throwable t) {
			throw new RuntimeException(t.getMessage());
		}
	}

	public static void registerType(byte typeId, Class<? extends Var<?>> clazz) {
		if (TYPE_NULL == typeId) {
			throw new RuntimeException("Type 0 is reserved for NULL");
		}
		Class<?> registeredClass = registryForId.get(typeId);
		Byte registeredId = registryForClass.get(clazz);
		// Registering the same id and class pair again is accepted without change; reusing either
		// the id or the class with a different partner throws.
		if (null == registeredId && null == registeredClass) {
			registryForId.put(typeId, clazz);
			registryForClass.put(clazz, typeId);
		}
		else {
			if (!(Byte.valueOf(typeId).equals(registeredId) && clazz.equals(registeredClass))) {
				throw new RuntimeException("VarType Id " + typeId + " or " + clazz.getName() + " already reserved");
			}
		}
	}

	private static void registerPrimitiveTypes() {
		registerType((byte) -128, VarBean.class);

		registerType((byte) -127, VarByte.class);
		registerType((byte) -126, VarShort.class);
		registerType((byte) -125, VarInt.class);
		registerType((byte) -124, VarLong.class);
		registerType((byte) -123, VarNum.class);

		registerType((byte) -122, VarString.class);

		registerType((byte) -121, VarByteArray.class);
		registerType((byte) -120, VarShortArray.class);
		registerType((byte) -119, VarIntArray.class);
		registerType((byte) -118, VarLongArray.class);
		
		registerType((byte) -117, IntIntBag.class);
		registerType((byte) -116, IntLongBag.class);
		registerType((byte) -115, LongIntBag.class);
		registerType((byte) -114, LongLongBag.class);
		
		registerType((byte) -113, IntSet.class);

		registerType((byte) -112, IntIntHashMap.class);
		registerType((byte) -111, IntFloatHashMap.class);

		registerType((byte) -110, RandomAccessArray.class);

		registerType((byte) -109, BooleanArray.class);
		registerType((byte) -108, BooleanArray2D.class);
		registerType((byte) -107, DoubleBooleanArray2D.class);

		registerType((byte) -106, VarByteArray2D.class);
	}

	/**
	 * An unknown id leaves clazz null, and both that and a class without an accessible no-argument
	 * constructor end up as the RuntimeException below.
	 */
	public static Var<?> newInstanceOf(byte typeId) {
		try {
			Class<?> clazz = registryForId.get(typeId);
			return (Var<?>) clazz.newInstance();
		}
		catch (Throwable t) {
			throw new RuntimeException("No Var-Type registered for Type ID " + typeId + " or Default Constructor missing.");
		}
	}

	@SuppressWarnings("unchecked")
	public static byte typeIdOf(final Var<?> var) {
		Class<? extends Var<?>> clazz = (Class<? extends Var<?>>) var.getClass();
		return typeIdOf(clazz);
	}

	public static byte typeIdOf(final Class<? extends Var<?>> clazz) {
		try {
			// Unboxing a missing entry throws NullPointerException, which is turned into the
			// RuntimeException below.
			return registryForClass.get(clazz);
		}
		catch (Throwable t) {
			throw new RuntimeException("No VarType registered for Class " + clazz.getName());
		}
	}

	/**
	 * The order follows HashMap iteration and is not sorted by id.
	 */
	public static byte[] getRegisteredTypes() {
		Set<Byte> keys = registryForId.keySet();
		byte[] types = new byte[keys.size()];
		int n = 0;
		for (Byte type : keys) {
			types[n++] = type.byteValue();
		}
		return types;
	}

}
