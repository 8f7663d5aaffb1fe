/*
 * Wraps a compiled Groovy module and exposes read-only views of its package, imports, classes and
 * methods, building fresh wrappers over the live AST on each call. Its main job is
 * getAllClassesUsage: a visitor takes the imports and then walks every class, recording each type
 * named in the source together with the node that gives it a line and column. Generic
 * placeholders, script classes and types with no source position are left out of that list.
 */
package io.toro.martini;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.codehaus.groovy.ast.ASTNode;
import org.codehaus.groovy.ast.AnnotatedNode;
import org.codehaus.groovy.ast.AnnotationNode;
import org.codehaus.groovy.ast.ClassCodeVisitorSupport;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.FieldNode;
import org.codehaus.groovy.ast.GenericsType;
import org.codehaus.groovy.ast.ImportNode;
import org.codehaus.groovy.ast.MethodNode;
import org.codehaus.groovy.ast.ModuleNode;
import org.codehaus.groovy.ast.Parameter;
import org.codehaus.groovy.ast.expr.CastExpression;
import org.codehaus.groovy.ast.expr.ClassExpression;
import org.codehaus.groovy.ast.expr.ClosureExpression;
import org.codehaus.groovy.ast.expr.ConstructorCallExpression;
import org.codehaus.groovy.ast.expr.DeclarationExpression;
import org.codehaus.groovy.ast.stmt.CatchStatement;
import org.codehaus.groovy.ast.stmt.ForStatement;
import org.codehaus.groovy.control.SourceUnit;

/**
 * Read-only view of a compiled Groovy module (one source file or script).
 */
public final class ReadOnlyModuleNode {

  private final ModuleNode module;

  ReadOnlyModuleNode(ModuleNode module) {
    this.module = module;
  }

  /**
   * @return the class named after the source file, else the first class of the module
   */
  public ReadOnlyClassNode getMainClassNode() {
    // The base name drops the directory and the extension; a source named com/foo/Bar.groovy gives
    // Bar, which is then matched against the simple names of the classes.
    String name = FilenameUtils.getBaseName(module.getContext().getName());
    List<ClassNode> classes = module.getClasses();
    // A module whose classes are named differently from the file falls back to its first class,
    // and a module with no classes yields null.
    ClassNode main = classes.stream()
        .filter(classNode -> classNode.getNameWithoutPackage().equals(name))
        .findFirst()
        .orElse(classes.isEmpty() ? null : classes.get(0));
    // The class declaration itself serves as the position.
    return main == null ? null : new ReadOnlyClassNode(main, main);
  }

  public ReadOnlySourceUnit getContext() {
    return new ReadOnlySourceUnit(module.getContext());
  }

  public ReadOnlyPackageNode getPackage() {
    return module.getPackage() == null ? null : new ReadOnlyPackageNode(module.getPackage());
  }

  /**
   * Returns null when the module has no import under that alias.
   */
  public ReadOnlyImportNode getImport(String alias) {
    ImportNode importNode = module.getImport(alias);
    return importNode == null ? null : new ReadOnlyImportNode(importNode);
  }

  public List<ReadOnlyImportNode> getImports() {
    return imports(module.getImports());
  }

  public List<ReadOnlyImportNode> getStarImports() {
    return imports(module.getStarImports());
  }

  public Map<String, ReadOnlyImportNode> getStaticStarImports() {
    // LinkedHashMap keeps the module's order of static star imports, keyed the same way the module
    // keys them.
    Map<String, ReadOnlyImportNode> imports = new LinkedHashMap<>();
    module.getStaticStarImports().forEach((name, node) -> imports.put(name, new ReadOnlyImportNode(node)));
    return imports;
  }

  public List<ReadOnlyClassNode> getAllClasses() {
    return module.getClasses().stream()
        .map(classNode -> new ReadOnlyClassNode(classNode, classNode))
        .collect(Collectors.toList());
  }

  /**
   * Collects the methods of all classes in the module, flattened class by class.
   */
  public List<ReadOnlyMethodNode> getAllMethods() {
    return module.getClasses().stream()
        .flatMap(classNode -> classNode.getMethods().stream())
        .map(ReadOnlyMethodNode::new)
        .collect(Collectors.toList());
  }

  /**
   * @return every use of a class in the module's source, each positioned where it is used
   */
  public List<ReadOnlyClassNode> getAllClassesUsage() {
    // The collector is built anew on each call, so every call walks the module again and returns
    // its own list.
    ClassUsageCollector collector = new ClassUsageCollector(module.getContext());
    // Plain, static and static star imports each name a class, and each is recorded at its import
    // declaration; package star imports are not added here.
    List<ImportNode> imports = new ArrayList<>(module.getImports());
    imports.addAll(module.getStaticImports().values());
    imports.addAll(module.getStaticStarImports().values());
    imports.forEach(importNode -> collector.add(importNode.getType(), importNode));
    // Classes are visited after the imports, so the list holds the import usages first and then
    // the class usages in visiting order.
    module.getClasses().forEach(collector::visitClass);
    return collector.usages;
  }

  /**
   * The filter runs on the full list, so the whole module is still walked.
   */
  public List<ReadOnlyClassNode> getAllClassesUsage(Predicate<ReadOnlyClassNode> filter) {
    return getAllClassesUsage().stream().filter(filter).collect(Collectors.toList());
  }

  private static List<ReadOnlyImportNode> imports(List<ImportNode> imports) {
    return imports.stream().map(ReadOnlyImportNode::new).collect(Collectors.toList());
  }

  /**
   * Collects the classes that a module uses: a declared type counts where the source names it, an
   * expression's type where the expression stands.
   */
  private static final class ClassUsageCollector extends ClassCodeVisitorSupport {

    /**
     * getSourceUnit is abstract in ClassCodeVisitorSupport, and this field is what it hands back.
     */
    private final SourceUnit source;
    private final List<ReadOnlyClassNode> usages = new ArrayList<>();

    ClassUsageCollector(SourceUnit source) {
      this.source = source;
    }

    @Override
    protected SourceUnit getSourceUnit() {
      return source;
    }

    /**
     * Records one usage of type. Generic placeholders such as T and script classes are skipped,
     * and an array type counts as its component, so Foo[][] records Foo. The type node's own
     * position wins when it has a line; otherwise the given expression supplies the position. When
     * neither has a positive line, no usage is recorded, but the generic arguments are still
     * walked.
     */
    void add(ClassNode type, ASTNode expression) {
      if (type == null || type.isGenericsPlaceHolder() || type.isScript()) {
        return;
      }
      ClassNode used = type;
      while (used.isArray()) {
        used = used.getComponentType();
      }
      // A line number below 1 means the node carries no source position.
      ASTNode position = type.getLineNumber() > 0 ? type : expression;
      if (position != null && position.getLineNumber() > 0) {
        usages.add(new ReadOnlyClassNode(used, position));
      }
      if (used.getGenericsTypes() != null) {
        // Each type argument and bound is added with no fallback position, so it counts only where
        // its own node has a line; for Map<String, Foo> this adds Map, then String, then Foo. A
        // placeholder's bounds are still checked, as in T extends Foo.
        for (GenericsType generics : used.getGenericsTypes()) {
          if (!generics.isPlaceholder()) {
            add(generics.getType(), null);
          }
          add(generics.getLowerBound(), null);
          if (generics.getUpperBounds() != null) {
            for (ClassNode bound : generics.getUpperBounds()) {
              add(bound, null);
            }
          }
        }
      }
    }

    /**
     * Parameter types are taken as declared, and each parameter is positioned only by its own type
     * node.
     */
    private void add(Parameter[] parameters) {
      if (parameters != null) {
        for (Parameter parameter : parameters) {
          add(parameter.getOriginType(), null);
        }
      }
    }

    @Override
    public void visitClass(ClassNode node) {
      // Passing false keeps the nodes as the source wrote them instead of following redirects to
      // resolved classes, so their positions stay the source's.
      add(node.getUnresolvedSuperClass(false), null);
      for (ClassNode face : node.getUnresolvedInterfaces(false)) {
        add(face, null);
      }
      // The superclass walk goes on to annotations, fields, constructors, methods and their code,
      // which is how the overrides below are reached.
      super.visitClass(node);
    }

    @Override
    public void visitAnnotations(AnnotatedNode node) {
      for (AnnotationNode annotation : node.getAnnotations()) {
        // When the annotation's type node has no line, the annotation node supplies the position.
        add(annotation.getClassNode(), annotation);
      }
      super.visitAnnotations(node);
    }

    @Override
    public void visitField(FieldNode node) {
      add(node.getOriginType(), null);
      super.visitField(node);
    }

    @Override
    protected void visitConstructorOrMethod(MethodNode node, boolean isConstructor) {
      // Constructors name no return type in the source, so only methods add one.
      if (!isConstructor) {
        add(node.getReturnType(), null);
      }
      add(node.getParameters());
      for (ClassNode exception : node.getExceptions()) {
        add(exception, null);
      }
      super.visitConstructorOrMethod(node, isConstructor);
    }

    @Override
    public void visitDeclarationExpression(DeclarationExpression expression) {
      // In a multiple assignment such as def (a, b) = pair, the left side is not a single
      // variable, so getVariableExpression does not apply.
      if (!expression.isMultipleAssignmentDeclaration()) {
        add(expression.getVariableExpression().getOriginType(), null);
      }
      super.visitDeclarationExpression(expression);
    }

    @Override
    public void visitConstructorCallExpression(ConstructorCallExpression call) {
      // Special calls are this(...) and super(...), and they name no class.
      if (!call.isSpecialCall()) {
        add(call.getType(), call);
      }
      super.visitConstructorCallExpression(call);
    }

    @Override
    public void visitClassExpression(ClassExpression expression) {
      // Covers class expressions such as Foo.class; the expression supplies the position when the
      // type node has none.
      add(expression.getType(), expression);
      super.visitClassExpression(expression);
    }

    @Override
    public void visitCastExpression(CastExpression expression) {
      // Covers both explicit casts and as coercions.
      add(expression.getType(), expression);
      super.visitCastExpression(expression);
    }

    @Override
    public void visitClosureExpression(ClosureExpression expression) {
      // Covers typed closure parameters, as in { Foo f -> }.
      add(expression.getParameters());
      super.visitClosureExpression(expression);
    }

    @Override
    public void visitForLoop(ForStatement loop) {
      // Covers the loop variable's declared type, as in for (Foo f in foos).
      add(loop.getVariableType(), null);
      super.visitForLoop(loop);
    }

    @Override
    public void visitCatchStatement(CatchStatement statement) {
      // Covers the type of the caught exception.
      add(statement.getExceptionType(), null);
      super.visitCatchStatement(statement);
    }
  }
}
