package factories

import components.InstanceSource

interface ObjectFactory : InstanceSource
