package de.cm.osm2po.primitives;

/**
 * Holder of one Var of any registered type, e.g. a bean loaded from a file and shared by name
 * through the config. Written as the type id from {@link VarTypeDesk}, then the Var itself; an
 * empty bean is the single byte {@link VarTypeDesk#TYPE_NULL}.
 */
public class VarBean implements Var<VarBean> {

	private Var<?> var;

	public VarBean() {
	}

	public VarBean(Var<?> var) {
		this.var = var;
	}

	public Var<?> get() {
		return var;
	}

	public void clear() {
		var = null;
	}

	@Override
	public void writeToStream(OutStream outStream) {
		if (null == var) {
			// An empty bean takes one byte.
			outStream.writeByte(VarTypeDesk.TYPE_NULL);
		}
		else {
			outStream.writeByte(VarTypeDesk.typeIdOf(var));
			var.writeToStream(outStream);
		}
	}

	@Override
	public VarBean readFromStream(InStream inStream) {
		byte typeId = inStream.readByte();
		if (VarTypeDesk.TYPE_NULL == typeId) {
			var = null;
		}
		else {
			// Var is set only after the whole read, so it keeps its old value if reading throws.
			Var<?> v = VarTypeDesk.newInstanceOf(typeId);
			v.readFromStream(inStream);
			var = v;
		}
		return this;
	}
}
