/*
 * Tests FirebaseUtils.buildPipeline and executePipeline, which turn a list of stage maps, each a
 * name plus args, into typed pipeline stages. The first stage must be a source. Later ones become
 * stage classes, or name-to-list Pairs for select, sort, distinct, remove_fields and add_fields,
 * while union nests a whole stage list. Helpers build stage and field maps, and error returns the
 * message of the exception a build throws.
 */
package app

import app.support.FirebaseUtils
import com.google.firebase.firestore.FirebaseFirestore
import model.DocPath
import model.ValueUtil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import protos.AggregateFactory
import protos.ProtoValue
import stages.CollectionGroupSource
import stages.CollectionSource
import stages.DatabaseSource
import stages.DistanceKind
import stages.DocumentsSource
import stages.Expr
import stages.GroupingStage
import stages.LimitStage
import stages.NearestOptions
import stages.NearestStage
import stages.OffsetStage
import stages.Ordering
import stages.ReplaceMode
import stages.ReplaceStage
import stages.SampleMode
import stages.SampleStage
import stages.SortDirection
import stages.StageOptions
import stages.UnionStage
import stages.UnnestStage
import stages.WhereStage

@RunWith(RobolectricTestRunner::class)
class PipelineTest {
    /**
     * Firestore instance built directly from a database path and app options.
     */
    private val db = FirebaseFirestore("projects/p/databases/(default)", FirebaseFirestore.App(FirebaseFirestore.Options("k")))

    private fun stage(name: String, args: Any?) = mapOf("stage" to name, "args" to args)

    private fun field(path: String) = mapOf("name" to "field", "args" to mapOf("field" to path))

    private fun build(vararg stages: Map<String, Any?>) = FirebaseUtils.buildPipeline(db, stages.toList())!!.stages

    /**
     * The !! fails the test with a NullPointerException if the build does not throw.
     */
    private fun error(vararg stages: Map<String, Any?>) = runCatching { build(*stages) }.exceptionOrNull()!!.message

    @Test
    fun executesCollectionWhereSortLimit() {
        val where = mapOf("name" to "equal", "args" to mapOf("left" to field("name"), "right" to mapOf("name" to "constant", "args" to mapOf("value" to "ann"))))
        val stages = listOf(
            stage("collection", mapOf("path" to "users")),
            stage("where", mapOf("expression" to where)),
            stage("sort", mapOf("orderings" to listOf(mapOf("expression" to field("age"), "order_direction" to "asc"), mapOf("expression" to field("name"))))),
            stage("limit", mapOf("limit" to 10)),
        )
        var result: com.google.firebase.firestore.d0_2? = null
        // Runs on a separate thread, and join makes result visible before it is read.
        Thread { result = FirebaseUtils.executePipeline(db, stages, mapOf("indexMode" to "Recommended")) }.apply { start(); join() }

        val snapshot = result!!
        val source = snapshot.stages[0] as CollectionSource
        assertEquals(DocPath(listOf("users")), source.path)
        val condition = Expr("equal", listOf(Expr.field("name"), Expr("constant", listOf("ann"))))
        // asc gives ASCENDING, and an ordering without order_direction gets DESCENDING.
        val sort = "sort" to listOf(Ordering(Expr.field("age"), SortDirection.ASCENDING), Ordering(Expr.field("name"), SortDirection.DESCENDING))
        assertEquals(listOf(WhereStage(condition, StageOptions.EMPTY), sort, LimitStage(10, StageOptions.EMPTY)), snapshot.stages.drop(1))
        // Options are renamed and normalised: indexMode "Recommended" becomes index_mode with the
        // string value "recommended".
        assertEquals(mapOf("index_mode" to ValueUtil.stringValue("recommended")), snapshot.options!!.values)
    }

    @Test
    fun buildsEveryOtherStage() {
        val db2 = stage("database", null)
        val sum = mapOf("name" to "alias", "args" to mapOf("alias" to "total", "expression" to mapOf("name" to "sum", "args" to mapOf("e" to field("n")))))
        // Builds one of each remaining stage after a database source; each stage's position in
        // built is relied on below.
        val built = build(
            db2,
            stage("offset", mapOf("offset" to 2)),
            stage("sample", mapOf("type" to "percentage", "value" to 0.5)),
            stage("sample", mapOf("value" to 3)),
            stage("select", mapOf("expressions" to listOf(field("a"), field("b")))),
            stage("unnest", mapOf("expression" to field("tags"), "index_field" to "i")),
            stage("find_nearest", mapOf("vector_field" to "v", "vector_value" to listOf(1, 2.5), "distance_measure" to "cosine", "limit" to 4.9)),
            stage("find_nearest", mapOf("vector_field" to "v", "vector_value" to listOf(1), "distance_measure" to "dotProduct")),
            stage("union", mapOf("pipeline" to listOf(db2))),
            stage("aggregate", mapOf("aggregate_functions" to listOf(sum))),
            stage("distinct", mapOf("expressions" to listOf(field("a")))),
            stage("replace_with", mapOf("expression" to field("m"))),
            stage("remove_fields", mapOf("field_paths" to listOf("x", "y"))),
            stage("add_fields", mapOf("expressions" to listOf(field("z")))),
            stage("aggregate_with_options", mapOf("aggregate_stage" to mapOf("accumulators" to listOf(sum), "groups" to listOf(field("g"))))),
        )
        val nearest = built[6] as NearestStage
        val total = Expr("sum", listOf(Expr.field("n")))
        // "percentage" gives PERCENT, and a sample with no type reads its value as a COUNT.
        assertEquals(listOf(
            DatabaseSource("database", StageOptions.EMPTY), OffsetStage(2), SampleStage(0.5, SampleMode.PERCENT), SampleStage(3, SampleMode.COUNT),
            "select" to listOf(Expr.field("a"), Expr.field("b")),
        ), built.take(5))
        // index_field lands in the unnest options as a string value.
        assertEquals(ValueUtil.stringValue("i"), (built[5] as UnnestStage).options.values["index_field"])
        assertEquals(DistanceKind.COSINE, nearest.measure)
        // The limit 4.9 is stored as the integer 4.
        assertEquals(4L, (nearest.options.options.values["limit"] as ProtoValue).getIntegerValue())
        // Without a limit, the options stay empty.
        assertEquals(NearestOptions(StageOptions.EMPTY), (built[7] as NearestStage).options)
        // The nested union pipeline is built into its own stage list.
        assertEquals(listOf(DatabaseSource("database", StageOptions.EMPTY)), (built[8] as UnionStage).other.stages)
        // The alias wrapper is unwrapped: its alias becomes the key and its inner sum expression
        // the value.
        assertEquals(mapOf("total" to total), (built[9] as AggregateFactory).accumulators)
        // remove_fields turns each path string into a field expression. aggregate_with_options
        // carries accumulators and groups into a GroupingStage.
        assertEquals(listOf(
            "distinct" to listOf(Expr.field("a")), ReplaceStage(Expr.field("m"), ReplaceMode.DEFAULT),
            "remove_fields" to listOf(Expr.field("x"), Expr.field("y")), "add_fields" to listOf(Expr.field("z")),
            GroupingStage(mapOf("total" to total), listOf(Expr.field("g")), StageOptions.EMPTY),
        ), built.drop(10))

        // collection_group keeps its path as a plain string, unlike the DocPath of collection.
        assertEquals(CollectionGroupSource("c", StageOptions.EMPTY), build(stage("collection_group", mapOf("path" to "c")))[0])
        val documents = build(stage("documents", listOf(mapOf("path" to "c/d1"), mapOf("path" to "c/d2"))))[0] as DocumentsSource
        // Each document path is split on slashes into a DocPath.
        assertEquals(listOf(DocPath(listOf("c", "d1")), DocPath(listOf("c", "d2"))), documents.paths.toList())
    }

    @Test
    fun errorsNameTheProblem() {
        val source = stage("database", null)
        // Each error message is matched in full, so rewording a message breaks this test.
        assertEquals("Pipeline must have at least one stage (source).", error())
        assertEquals("First stage must be one of: collection, collection_group, documents, database. Got: limit", error(stage("limit", mapOf("limit" to 1))))
        assertEquals("'select' requires at least one expression", error(source, stage("select", mapOf("expressions" to emptyList<Any>()))))
        assertEquals("Unknown distance measure: manhattan. Expected: cosine, euclidean, or dotProduct",
            error(source, stage("find_nearest", mapOf("vector_value" to listOf(1), "distance_measure" to "manhattan"))))
        assertEquals("'find_nearest' requires a 'distance_measure' argument", error(source, stage("find_nearest", mapOf("vector_value" to listOf(1)))))
        assertEquals("Unknown pipeline stage: nope", error(source, stage("nope", emptyMap<String, Any>())))
    }
}
