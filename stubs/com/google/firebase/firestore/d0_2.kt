// Stand-in for a pipeline snapshot. The database server is not here, so the snapshot holds what
// ran: the pipeline's stages and the execute options.
package com.google.firebase.firestore

import stages.StageOptions

class d0_2(val stages: List<Any>, val options: StageOptions?)
