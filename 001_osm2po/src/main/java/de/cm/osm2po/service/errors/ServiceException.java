/*
 * Checked exception that carries an ErrorEnum plus message arguments and takes its text, number
 * and HTTP status from that enum. The Throwable constructor turns arbitrary failures into a
 * matching error and keeps the cause's stack trace, so handlers only ever deal with one exception
 * type.
 */
package de.cm.osm2po.service.errors;

public class ServiceException extends Exception {	
	private static final long serialVersionUID = 190407051142499093L;

	private ErrorEnum error;
	private Object[] args;	
	
	
	public ServiceException(ErrorEnum error, Object ... args) {
		this.error = error;
		this.args = args;
	}
	
	
	public ServiceException(Throwable t) {
		super(t);
		
		// Wrapping a ServiceException copies its error and arguments, so the reported code
		// survives re-wrapping.
		if (t instanceof ServiceException) {
			ServiceException t2 = (ServiceException) t;
			args = t2.args;
			error = t2.error;
			return;
		}
		
		StackTraceElement[] st = t.getStackTrace();
		// Takes over the cause's stack trace so that logs point at where the original failure
		// happened.
		setStackTrace(st);
				
		if (t instanceof OutOfMemoryError) {
			error = ErrorEnum.ERR_OUT_OF_MEMORY;
			args = new Object[] {t.getClass().getSimpleName()};
		}
		else if (t instanceof NumberFormatException) {
			error = ErrorEnum.ERR_UNEXPECTED_NUMBER_FORMAT;
			args = new Object[] {t.getMessage()};
		}				
		else if (t instanceof UnsupportedOperationException) {
			error = ErrorEnum.ERR_UNEXPECTED_UNSUPPORTED_OPERATION;
			String method = "unknown()";
			// The top frame names the throwing method, for example "[pkg.Router.find]". If there
			// are no frames, "unknown()" is used.
			if (st != null && st.length > 0) method = "[" + st[0].getClassName() + "." + st[0].getMethodName() + "]";
			args = new Object[] {method};
		}
		else if (t instanceof IllegalArgumentException) {
			error = ErrorEnum.ERR_UNEXPECTED_ILLEGAL_ARGUMENT;
			args = new Object[] {t.getMessage()};
		}				
		else if (t instanceof IllegalStateException) {
			error = ErrorEnum.ERR_UNEXPECTED_ILLEGAL_STATE;
			args = new Object[] {t.getMessage()};
		}				
		else {
			error = ErrorEnum.ERR_UNEXPECTED_EXCEPTION;
			args = new Object[] {t.getClass().getSimpleName()};
		}
	}
	

	@Override
	public String getMessage() {
		// A null language selects the default, as in ErrorEnum.
		return error.getMessage(null, args);
	}


	public String getLocalizedMessage(LangEnum lang) {
		return error.getMessage(lang, args);
	}

	
	public int getNumber() {
		return error.getNumber();
	}

	
	public ErrorEnum getError() {
		return error;
	}
	

	public int getHttpCode() {
		return error.getHttpCode();
	}
	
}
