package de.galvimex.starface.module.core.runtime;

import de.galvimex.starface.module.core.model.ExecutableObject;
import de.galvimex.starface.module.core.model.Function;
import de.galvimex.starface.module.core.model.MultipleValueVariable;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.annotations.AsteriskModules;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Analysiert Function Implementierungen auf Vorhandensein von Library Referenzen und anderen Requirements zur
 * Laufzeit des Runtime Frameworks. Außerdem werden zur Modul-Modellierungszeit (Aus dem Moduleditor) Details
 * über die Annotationen geholt um ExecutableObjects bzw. Functions initial anzulegen.
 * 
 *
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class FunctionClassAnalyzer {

	/**
	 * Matches object types in descriptor form L<name>; and captures the name. After '/' became
	 * '.', "(Ljava.util.List;[Ljava.lang.String;)V" yields java.util.List and java.lang.String.
	 */
	private static final Pattern CLASS_NAME_PATTERN = Pattern.compile("L([^; \\[()]+);");

	private static final Logger log = LogManager.getLogger(FunctionClassAnalyzer.class);
	private static boolean sysoutFunctions = false;

	/**
	 * Returns a set, so a name that appears twice is resolved once. Blank or null input gives an
	 * empty set. A bare internal name without the L...; wrapper matches nothing.
	 */
	protected static Collection<String> parseClassNames(String val) {
		final HashSet<String> ret = new HashSet<>();
		if (StringUtils.isBlank(val)) {
			return ret;
		}

		// '$' here is the end-of-input anchor, not the inner-class separator. So a '.' is appended
		// at the end, and Outer$Inner keeps its '$', the form loadClass expects.
		val = val.replaceAll("/|$", ".");

		final Matcher matcher = CLASS_NAME_PATTERN.matcher(val);
		while (matcher.find()) {
			final String name = matcher.group(1);
			ret.add(name);
		}
		return ret;
	}

	/**
	 * The first name that cannot be loaded ends the loop, so names after it are not tried.
	 */
	protected static void resolveClasses(final Collection<String> names, final ClassLoader classLoader)
			throws NoClassDefFoundError {
		for (final String name : names) {
			try {
				classLoader.loadClass(name);
			} catch (ClassNotFoundException e) {
				// Only the name is carried over; the ClassNotFoundException is not attached as
				// cause.
				throw new NoClassDefFoundError(name);
			}
		}
	}

	/**
	 * Prüft, ob eine Methode in Class erhalten ist. Die Parameterliste wird dabei nicht berücksichtigt.
	 * Konstruktoren und statische Initialisierungen werden nicht geprüft.
	 * 
	 * @param clazz
	 *            Klasse zum prüfen
	 * @param methodName
	 *            Methodenname
	 * @param methodDescription
	 *            Methodenbeschreibung (wird nicht ausgewertet)
	 * @throws NoSuchMethodError
	 *             Wenn die Methode nicht gefunden werden konnte.
	 */
	protected static void findMethod(final Class<?> clazz, final String methodName, final String methodDescription)
			throws NoSuchMethodError {
		// Konstruktoren, statische Initialisierungen und ähnliches überspringen
		if (StringUtils.equals("<init>", methodName) || StringUtils.equals("<clinit>", methodName)) {
			// getMethods() never lists <init> or <clinit>, so without this return every
			// constructor call would throw NoSuchMethodError.
			return;
		}
		boolean found = false;
		// Matching is by name alone, so any overload satisfies the check. getMethods() lists the
		// public methods, inherited ones included; the declared methods of the class and its
		// superclasses add the non-public ones, and an interface also answers to those of Object.
		final List<Method> methods = new ArrayList<>(Arrays.asList(clazz.getMethods()));
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			methods.addAll(Arrays.asList(c.getDeclaredMethods()));
		}
		if (clazz.isInterface()) {
			methods.addAll(Arrays.asList(Object.class.getMethods()));
		}
		for (final Method met : methods) {
			if (StringUtils.equals(met.getName(), methodName)) {
				found = true;
				break;
			}
		}
		if (!found) {
			throw new NoSuchMethodError(methodName + " in class " + clazz.getName());
		}
		return;
	}

	/**
	 * Überprüft eine Modulfunktion (IJavaExecutable) auf benötigte Libraries und verfügbare Methoden.
	 * 
	 * @param className
	 *            Name der zu prüfenden Class
	 * @param data
	 *            Bytearray der zu prüfenden Class (kann null sein, diese wird dann nicht analysiert)
	 * @param classLoader
	 *            ClassLoader, um die Klassen nachzuladen
	 * @throws NoClassDefFoundError
	 *             Wenn eine verwendete Klasse nicht gefunden wurde
	 * @throws NoSuchMethodError
	 *             Wenn eine verwendete Methode in einer Klasse nicht gefunden wurde
	 */
	public static void checkClass(String className, final byte[] data, final ClassLoader classLoader) {
		// Without bytes there is nothing to read, so a null class passes unchecked.
		if (data == null) {
			return;
		}
		final ClassReader reader = new ClassReader(data);
		// Visitor for method bodies: only type instructions, method calls and local variable
		// descriptors are checked. Every other callback does nothing.
		final MethodVisitor codeVisitor = new MethodVisitor(Opcodes.ASM9) {

			@Override
			public void visitVarInsn(final int opcode, final int varIndex) {

			}

			@Override
			public void visitTypeInsn(final int opcode, final String type) {
				// For a plain type name, parseClassNames finds only names in L...; form, e.g.
				// inside an array type such as [Ljava/lang/String;.
				final Collection<String> names = parseClassNames(type);
				resolveClasses(names, classLoader);
			}

			@Override
			public void visitTryCatchBlock(final Label start, final Label end, final Label handler, final String type) {

			}

			@Override
			public void visitTableSwitchInsn(final int min, final int max, final Label dflt, final Label[] labels) {

			}

			@Override
			public void visitMultiANewArrayInsn(final String descriptor, final int numDimensions) {

			}

			@Override
			public void visitMethodInsn(final int opcode, String owner, final String name, final String description,
					final boolean isInterface) {
				// owner arrives as an internal name with '/'. className must therefore be in
				// dotted form for calls into the class under check to be skipped.
				owner = owner.replaceAll("/", ".");
				if (StringUtils.equals(owner, className)) {
					return;
				}
				// Calls on arrays, such as clone(), name the array type as owner; loadClass does
				// not take array names, so only the element class is resolved.
				if (owner.startsWith("[")) {
					resolveClasses(parseClassNames(owner), classLoader);
					return;
				}
				final Class<?> ownerClass;
				try {
					ownerClass = classLoader.loadClass(owner);
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(owner);
				}
				// The descriptor is passed but findMethod ignores it, so only a method with that
				// name has to exist.
				findMethod(ownerClass, name, description);
			}

			@Override
			public void visitMaxs(final int maxStack, final int maxLocals) {

			}

			@Override
			public void visitLookupSwitchInsn(final Label dflt, final int[] keys, final Label[] labels) {

			}

			@Override
			public void visitLocalVariable(final String name, final String description, final String signature, final Label start,
					final Label end, final int index) {
				// Resolve all classes referenced by the local variable's descriptor
				for (final String n : parseClassNames(description)) {
					try {
						classLoader.loadClass(n);
					} catch (ClassNotFoundException e) {
						throw new NoClassDefFoundError(n);
					}
				}
			}

			@Override
			public void visitLineNumber(final int line, final Label start) {

			}

			@Override
			public void visitLdcInsn(final Object value) {

			}

			@Override
			public void visitLabel(final Label label) {

			}

			@Override
			public void visitJumpInsn(final int opcode, final Label label) {

			}

			@Override
			public void visitIntInsn(final int opcode, final int operand) {

			}

			@Override
			public void visitInsn(final int opcode) {

			}

			@Override
			public void visitIincInsn(final int varIndex, final int increment) {

			}

			@Override
			public void visitFieldInsn(final int opcode, final String owner, final String name,
					final String descriptor) {

			}

			@Override
			public void visitAttribute(final Attribute attribute) {

			}

		};
		// With flags 0 nothing is skipped while reading, debug tables included.
		reader.accept(new ClassVisitor(Opcodes.ASM9) {

			@Override
			public void visitSource(final String source, final String debug) {
			}

			@Override
			public void visitOuterClass(final String owner, final String name, final String descriptor) {
			}

			@Override
			public AnnotationVisitor visitAnnotation(final String descriptor, final boolean visible) {
				// Returning null makes ASM skip the class annotations.
				return null;
			}

			@Override
			public void visitAttribute(final Attribute attribute) {
			}

			@Override
			public void visitInnerClass(final String name, final String outerName, final String innerName,
					final int access) {
			}

			@Override
			public FieldVisitor visitField(final int access, final String name, final String descriptor,
					final String signature, final Object value) {
				// Returning null makes ASM skip the fields.
				return null;
			}

			@Override
			public MethodVisitor visitMethod(final int access, final String name, final String descriptor,
					final String signature, final String[] exceptions) {
				return codeVisitor;
			}

			@Override
			public void visitEnd() {

			}

			@Override
			public void visit(final int version, final int access, final String name, final String signature,
					final String superName, final String[] interfaces) {
			}

			public void visit(final int version, final int access, final String name, final String signature,
					final String[] interfaces, final String superName) {
			}

			public MethodVisitor visitMethod(final int access, final String name, final String descriptor,
					final String[] exceptions, final Attribute attribute) {
				return codeVisitor;
			}

			public void visitField(final int access, final String name, final String descriptor,
					final Object value, final Attribute attribute) {
			}

		}, 0);
	}

	/**
	 * Erzeugt aus einer Klasse eine Function. Sie wird nur befüllt, nicht gespeichert.
	 * 
	 * @param clazz
	 *            IJavaExecutable
	 * @return Function descriptor (null, wenn keine function-Annotation vorhanden ist)
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 * @throws InvocationTargetException 
	 * @throws NoSuchMethodException 
	 */
	public static Function createFunctionDescriptor(final Class<? extends IJavaExecutable<?>> clazz)
			throws InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		// Checked before instantiation, so a class without the Function annotation is never
		// constructed and yields null.
		final Function ret = initFunctionDescriptor(clazz);
		if (ret != null) {
			// getConstructor() finds only a public no-argument constructor; without one,
			// NoSuchMethodException propagates. The instance is needed because findVariables reads
			// default values from its initialized fields.
			@SuppressWarnings("unchecked")
			final
			IJavaExecutable<? extends IRuntimeEnvironment> implObj = (IJavaExecutable<? extends IRuntimeEnvironment>) clazz.getConstructor().newInstance();
			findVariables(implObj, ret);
			ret.setRequiredAsteriskModules(getNeededAsteriskModules(clazz));
			return ret;
		}
		return null;
	}

	private static Function initFunctionDescriptor(final Class<? extends IJavaExecutable<?>> clazz) {
		final de.galvimex.starface.module.core.runtime.annotations.Function f = clazz
				.getAnnotation(de.galvimex.starface.module.core.runtime.annotations.Function.class);
		if (f != null) {
			final Function ret = new Function();
			ret.setDescription(f.description());
			ret.setDescriptionURL(f.url());
			// name falls back to the simple class name when blank. The id is always the simple
			// name, so classes with equal simple names in different packages get the same id.
			ret.setName(StringUtils.isBlank(f.name()) ? clazz.getSimpleName() : f.name());
			ret.setId(clazz.getSimpleName());
			ret.setVendor("");
			ret.setVisibility(f.visibility());
			return ret;
		}
		return null;
	}

	/**
	 * Empty list when the class carries no AsteriskModules annotation.
	 */
	private static List<String> getNeededAsteriskModules(final Class<? extends IJavaExecutable<?>> clazz) {
		final ArrayList<String> ret = new ArrayList<>();
		for (final Annotation an : clazz.getAnnotations()) {
			if (an instanceof AsteriskModules) {
				final AsteriskModules am = (AsteriskModules) an;
				ret.addAll(Arrays.asList(am.load()));
			}
		}
		return ret;
	}

	private static void findVariables(final IJavaExecutable<? extends IRuntimeEnvironment> implObj,
			final ExecutableObject execObj) throws IllegalArgumentException, IllegalAccessException {
		// getDeclaredFields covers this class only, so annotated fields of a superclass produce no
		// variables. A field with both InputVar and OutputVar yields one variable of each kind.
		// field.get runs without setAccessible, so a field not accessible from here ends the scan
		// with IllegalAccessException.
		for (final Field field : implObj.getClass().getDeclaredFields()) {
			for (final Annotation an : field.getAnnotations()) {
				if (an instanceof InputVar) {
					final InputVar iv = (InputVar) an;
					Variable variable;
					// A MultipleValueVariable needs both an explicit type and a List field. With
					// UNDEFINED, a List field becomes a plain Variable typed by
					// VariableType.getType.
					if (iv.type() != VariableType.UNDEFINED && List.class.isAssignableFrom(field.getType())) {
						variable = new MultipleValueVariable();
					} else {
						variable = new Variable();
					}
					variable.setName(field.getName());
					variable.setId(field.getName());
					variable.setLabel(iv.label());
					variable.setDescription(iv.description());
					variable.setValueByReferenceAllowed(iv.valueByReferenceAllowed());
					variable.setValueByValueAllowed(iv.valueByValueAllowed());
					if (iv.guiHints().length > 0) {
						variable.setGuiHints(Arrays.asList(iv.guiHints()));
					}
					if (iv.type() != VariableType.UNDEFINED) {
						variable.setType(iv.type());
					} else {
						try {
							// Any failure of type inference, errors included, is rethrown naming
							// the function class.
							variable.setType(VariableType.getType(field.getType()));
						} catch (final Throwable e) {
							throw new RuntimeException("Erroneous function class: " + implObj.getClass().getName(), e);
						}
					}

					// only these types may be passed by value
					switch (variable.getType()) {
					// This overrides the valueByValueAllowed taken from the annotation above, so
					// it must stay after that setter.
					case BOOLEAN:
					case NUMBER:
					case STRING:
					case FILE_RESOURCE:
					case OBJECT:
						break;
					default:
						// all other types have to be used by reference only
						variable.setValueByValueAllowed(false);
						break;
					}

					// if enum variable extract the possible values to the
					// model
					if (Enum.class.isAssignableFrom(field.getType())) {
						// Possible values are the constant names in declaration order. E.g. enum
						// {LOW, HIGH} gives [LOW, HIGH], with default LOW when the field is null.
						variable.setValueByReference(false);
						variable.setPossibleValues(new ArrayList<String>());
						@SuppressWarnings("unchecked")
						final Class<Enum> c = (Class<Enum>) field.getType();
						final EnumSet<? extends Enum> allOf = EnumSet.allOf(c);
						for (final Enum<?> en : allOf) {
							variable.getPossibleValues().add(en.name());
						}
						if (field.get(implObj) != null) {
							// If by-value is allowed, the block further below replaces this name
							// with defaultVal.toString().
							variable.setValue(((Enum<?>) field.get(implObj)).name());
						} else if (!variable.getPossibleValues().isEmpty()) {
							variable.setValue(variable.getPossibleValues().get(0));
						}
					} else {

						// add possible values which are dependent on the
						// Variable Type
						if (variable.getType().getPossibleValues() != null) {
							// Type-defined values come first. A non-empty possibleValues in the
							// annotation replaces them entirely.
							for (final String val : variable.getType().getPossibleValues()) {
								variable.getPossibleValues().add(val);
							}
						}
						// if possible values exeists from implementation add
						// these.
						if (iv.possibleValues() != null && iv.possibleValues().length > 0) {
							// use only given values from implementation and
							// clean up the possible values first.
							variable.getPossibleValues().clear();
							for (final String val : iv.possibleValues()) {
								variable.getPossibleValues().add(val);
							}
						}

						// dynamic possible values
						if (implObj instanceof IPossibleValuesInitializer) {
							// Dynamic values are appended rather than replacing the static ones.
							// They are requested by field name, which is also the variable id.
							variable.getPossibleValues()
									.addAll(((IPossibleValuesInitializer) implObj).getPossibleValues(field.getName()));
						}
					}

					execObj.addInputVar(variable);
					// The default comes from the field's initial value on the fresh instance. An
					// int field set to 5 gives "5"; an unset int gives "0", since a boxed
					// primitive is never null. createDefaultValue is used only for null reference
					// fields.
					if (variable.getValueByValueAllowed()) {
						variable.setValueByReference(false);
						final Object defaultVal = field.get(implObj);
						if (defaultVal != null) {
							variable.setValue(defaultVal.toString());
						} else {
							variable.setValue(variable.createDefaultValue());
						}
					}
					if (sysoutFunctions) {
						log.trace("InputVar: '{}' desc: '{}'", variable.getName(), variable.getDescription());
					}
				}
				if (an instanceof OutputVar) {
					final OutputVar ov = (OutputVar) an;
					final Variable variable = new Variable();
					variable.setName(field.getName());
					variable.setLabel(ov.label());
					variable.setId(field.getName());
					if (ov.type() != VariableType.UNDEFINED) {
						variable.setType(ov.type());
					} else {
						try {
							variable.setType(VariableType.getType(field.getType()));
						} catch (final Throwable e) {
							throw new RuntimeException("Erroneous function class: " + implObj.getClass().getName(), e);
						}
					}
					// Output variables are always by reference with an empty value, whatever the
					// annotation says.
					variable.setValueByReference(true);
					variable.setValue("");
					variable.setDescription(ov.description());
					variable.setValueByValueAllowed(false);
					execObj.addOutputVar(variable);

					if (sysoutFunctions) {
						log.trace("OutputVar: '{}' desc: '{}'", variable.getName(), variable.getDescription());
					}
				}
			}
		}
	}

}
